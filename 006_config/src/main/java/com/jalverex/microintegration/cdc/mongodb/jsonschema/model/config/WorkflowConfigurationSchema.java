/*
 * Declares a repeatable root configuration schema for workflow error settings that adds no members
 * to WorkflowErrorsBaseSchema.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowErrorsBaseSchema;

@RootConfigSchema(repeatability = RootConfigSchema.Repeatability.REPEATABLE)
public interface WorkflowConfigurationSchema extends WorkflowErrorsBaseSchema {
}
