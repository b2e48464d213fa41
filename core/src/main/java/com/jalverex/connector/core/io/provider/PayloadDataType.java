package com.jalverex.connector.core.io.provider;

/**
 * Payload classes as producer bindings see them: byte[], String, anything else.
 */
public enum PayloadDataType {
    BINARY,
    STRING,
    /**
     * Any payload that is neither a byte array nor a String.
     */
    OBJECT
}
