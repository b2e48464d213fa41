package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBindingProducerBaseSchema;

/**
 * Solace Binding producer configuration element.
 */
@RootConfigSchema
@JsonPropertyOrder({
    "destinationType",
    "destination"
})
public interface SolaceBindingProducerSchema extends SolaceBindingProducerBaseSchema {}
