/*
 * Shared producer binding fields: a hidden fixed binder, the destination and a transacted flag,
 * each mapped to a per-binding property through the {{core.bindingId}} token.
 */
package com.jalverex.spring.cloud.stream.binder.jms.jsonschema.model;

import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Baseline configuration that is common to all producer types.
 */
public interface JmsBindingProducerCoreBaseSchema {

    @Schema(title = "Binder",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "jms")
    @SolacePropertySchema(visibility = SolaceSchemaVisibility.HIDDEN,
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder")
    default String getBinder() {
        return "jms";
    }

    /**
     * Unlike the consumer core schema, no pattern is set, so the schema does not reject a comma in
     * a producer destination.
     */
    @Schema(title = "Destination",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
    String getDestination();

    @Schema(title = "Transacted",
            description = "Indicates whether the JMS producer publishes messages from a received batch using a local transaction. Setting transacted to true provides duplicate protection in case of producer failures.")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.jms.bindings.{{core.bindingId}}.producer.transacted")
    default boolean isTransacted() {
        // Defaults to true, so a batch is published inside a local transaction unless the form
        // sets this to false.
        return true;
    }
}
