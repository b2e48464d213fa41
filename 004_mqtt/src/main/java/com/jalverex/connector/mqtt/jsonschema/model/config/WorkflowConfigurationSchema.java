package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowBaseSchema;
import com.jalverex.connector.core.jsonschema.model.workflow.WorkflowErrorsExtensionSchema;

/**
 * Solace Workflow configuration element.
 */
@RootConfigSchema
public interface WorkflowConfigurationSchema
    extends WorkflowBaseSchema, WorkflowErrorsExtensionSchema {}
