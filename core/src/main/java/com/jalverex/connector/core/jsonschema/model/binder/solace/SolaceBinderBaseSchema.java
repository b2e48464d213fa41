package com.jalverex.connector.core.jsonschema.model.binder.solace;

/**
 * Declares no members, so it adds no methods to implementing types.
 */
public interface SolaceBinderBaseSchema {
}
