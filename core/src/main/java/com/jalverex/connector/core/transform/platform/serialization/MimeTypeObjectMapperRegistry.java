/*
 * Checks the MIME type, then hands out one shared mapper per direction: a tools.jackson mapper for
 * reading sources and a com.fasterxml.jackson mapper for writing targets. Repeated calls return
 * the same instance.
 */
package com.jalverex.connector.core.transform.platform.serialization;

import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Object mappers by MIME type: source mappers read consumed data, target mappers write produced
 * data. Only JSON is known.
 */
public class MimeTypeObjectMapperRegistry {

    private final ObjectMapper sourceJsonMapper = JsonMapper.builder().build();
    private final com.fasterxml.jackson.databind.ObjectMapper targetJsonMapper = new com.fasterxml.jackson.databind.ObjectMapper();

    public ObjectMapper getSourceObjectMapper(MimeType mimeType) {
        checkJson(mimeType);
        return sourceJsonMapper;
    }

    public com.fasterxml.jackson.databind.ObjectMapper getTargetObjectMapper(MimeType mimeType) {
        checkJson(mimeType);
        return targetJsonMapper;
    }

    /**
     * Compares type and subtype only, so parameters pass: application/json;charset=UTF-8 is
     * accepted, while text/plain throws IllegalArgumentException.
     */
    private static void checkJson(MimeType mimeType) {
        if (!MimeTypeUtils.APPLICATION_JSON.equalsTypeAndSubtype(mimeType)) {
            throw new IllegalArgumentException("No object mapper for MIME type " + mimeType);
        }
    }
}
