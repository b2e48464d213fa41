/*
 * Describes one consumer binding of the MongoDB change-stream binder: which binder it uses, which
 * collections it watches and any per-binding query parameters. Each configuration key contains a
 * {{core.bindingId}} segment, so every binding has its own set of keys.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@RootConfigSchema()
@JsonPropertyOrder({"destination", "additionalProperties"})
@Schema(title = "MongoDB CDC Configuration Properties")
public interface VendorBindingConsumerSchema {

    // Read-only, hidden and fixed to mongocdc, so each consumer binding is tied to this binder
    // without user input.
    @Schema(
            title = "Binder",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = { "mongocdc" })
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder",
            visibility = SolaceSchemaVisibility.HIDDEN)
    default String getBinder() { return "mongocdc"; }

    // The pattern requires each semicolon-separated entry to contain a dot with text on both sides
    // and no whitespace. For example, sales.orders;inventory.* passes, while orders, sales.orders;
    // and sales.orders; inventory.* fail. maxLength caps the whole list at 1024 characters.
    @Schema(
            title = "Destination",
            description = "A semicolon-separated list of collections using the database.collection format. " +
                    "To include all collections in a database, use the asterisk wildcard (e.g., database.*). " +
                    "Example: sales.orders;inventory.*;shipping.logs",
            requiredMode = Schema.RequiredMode.REQUIRED,
            maxLength = 1024,
            pattern = "^[^;\\s]+\\.[^;\\s]+(;[^;\\s]+\\.[^;\\s]+)*$")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
    String getDestination();

    // Same role as the binder-level additional properties. Where that key uses default, this key
    // uses bindings.{{core.bindingId}}.
    @Schema(
            title = "Additional Properties",
            description = "Additional properties for the MongoDb database.")
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.mongocdc.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters")
    Map<String, String> getAdditionalProperties();

}
