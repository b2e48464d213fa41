package com.jalverex.connector.sftp.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowBaseSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowErrorsExtensionSchema;

/**
 * Properties for the Workflow metadata and connector vendor configuration.
 */
@RootConfigSchema
public interface WorkflowConfigurationSchema extends WorkflowBaseSchema, WorkflowErrorsExtensionSchema {

}
