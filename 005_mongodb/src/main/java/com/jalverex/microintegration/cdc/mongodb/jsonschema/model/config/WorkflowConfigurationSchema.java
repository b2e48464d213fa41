/*
 * Root schema for workflow error settings. It inherits every property from
 * WorkflowErrorsBaseSchema and adds none of its own.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowErrorsBaseSchema;

@RootConfigSchema()
public interface WorkflowConfigurationSchema extends WorkflowErrorsBaseSchema{

}
