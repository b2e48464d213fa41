/*
 * Holds the fields every JMS consumer binding schema shares, the destination and a fixed binder,
 * plus two fragments that other schemas apply through conditions to define, and then require, a
 * durable subscription name.
 */
package com.jalverex.spring.cloud.stream.binder.jms.jsonschema.model;

import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Baseline configuration that is common to all consumer types.
 */
public interface JmsBindingConsumerCoreBaseSchema {

    /**
     * The pattern forbids commas and needs at least one character, so "orders" passes while "a,b"
     * and "" fail.
     */
    @Schema(title = "Destination",
            requiredMode = Schema.RequiredMode.REQUIRED,
            pattern = "^[^,]+$")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
    String getDestination();

    /**
     * Hidden, read-only and limited to "jms", so the generated binder property always selects this
     * binder.
     */
    @Schema(title = "Binder",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "jms")
    @SolacePropertySchema(visibility = SolaceSchemaVisibility.HIDDEN,
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder")
    default String getBinder() {
        return "jms";
    }

    interface DefinePropertyDurableSubscriptionName {
        @Schema(title = "Durable Subscription Name")
        @SolacePropertySchema(configurationProperty = "spring.cloud.stream.jms.bindings.{{core.bindingId}}.consumer.durable-subscription-name")
        String getDurableSubscriptionName();
    }

    /**
     * Carries only the required mode, so it is paired with the defining fragment above, which
     * supplies the title and property mapping.
     */
    interface DefineRequiredPropertyDurableSubscriptionName {
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String getDurableSubscriptionName();
    }
}
