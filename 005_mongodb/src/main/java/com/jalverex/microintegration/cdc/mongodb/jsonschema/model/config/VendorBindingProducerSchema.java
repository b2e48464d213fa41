/*
 * Describes a producer binding for the mongocdc binder with two properties, both keyed per
 * {{core.bindingId}}: the fixed binder name and a required destination.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

@RootConfigSchema
@Schema(title = "MongoDb Producer Binding")
public interface VendorBindingProducerSchema {

    /**
     * Fixed and read-only as mongocdc; unlike the consumer schema, its key carries no HIDDEN
     * visibility.
     */
    @Schema(
            title = "Binder",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = { "mongocdc" })
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder")
    default String getBinder() { return "mongocdc"; }

    /**
     * Unlike the consumer destination, no pattern or length limit applies here.
     */
    @Schema(
            title = "Destination",
            description = "The target destination.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
    String getDestination();

}
