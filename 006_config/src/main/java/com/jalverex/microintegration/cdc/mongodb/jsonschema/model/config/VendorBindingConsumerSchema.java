/*
 * Describes the configuration schema of a MongoDB change-data-capture consumer binding, where each
 * getter's SolacePropertySchema links the field to a Spring Cloud Stream property path templated
 * on {{core.bindingId}}. The binder is fixed and hidden, while the destination and additional
 * properties come from the user.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@RootConfigSchema
@JsonPropertyOrder({
    "destination", "additionalProperties"
})
@Schema(title = "MongoDB CDC Configuration Properties")
public interface VendorBindingConsumerSchema {

    // The binder is read-only, allows only "mongocdc" and is hidden, and the default method
    // supplies that value.
    @Schema(title = "Binder",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "mongocdc"
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder",
            visibility = SolaceSchemaVisibility.HIDDEN
    )
    default String getBinder() {
        return "mongocdc";
    }

    // The pattern needs at least one character and no commas, so "shop.orders" matches but
    // "shop.orders,shop.users" fails, which limits a binding to one collection.
    @Schema(title = "Destination", description = """
            The name of the collection, including the database name. Format: <database>.<collection>""",
            requiredMode = Schema.RequiredMode.REQUIRED,
            pattern = "^[^,]+$"
    )
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
    String getDestination();

    // Not marked required; the map's entries go under the binding's endpoint query-parameters
    // property.
    @Schema(title = "Additional Properties", description = "Additional properties for the MongoDb database.")
    @SolacePropertySchema(
      configurationProperty = "spring.cloud.stream.mongocdc.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters"
    )
    Map<String, String> getAdditionalProperties();
}
