package com.jalverex.connector.core.jsonschema.model.workflow;

/**
 * Declares no members, so it adds no methods to implementing types.
 */
public interface WorkflowErrorsBaseSchema {
}
