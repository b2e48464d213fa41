package com.jalverex.connector.core.jsonschema.annotation.keyword.custom;

/**
 * Property sensitivity: NONE by default in SolacePropertySchema, or SECRET.
 */
public enum SolaceSchemaSensitivity {
    NONE,
    SECRET
}
