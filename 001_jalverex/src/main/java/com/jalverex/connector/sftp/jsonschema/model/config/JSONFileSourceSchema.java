/*
 * Describes the JSON-file choice of the consumer's file format. It has a user-editable JSON Path
 * expression plus read-only, hidden fileType and payloadFormat values that fix the file type to
 * json and the payload to text. Like the delimited and XML variants it is package-private, so it
 * is reached through the oneOf in the consumer schema.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Properties for the JSON File Source.
 */
@Schema(
        title = "JSON File Configuration"
)
@JsonPropertyOrder("jsonPath")
interface JSONFileSourceSchema {
    @Schema(title = "File Type",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.fileType",
            visibility = SolaceSchemaVisibility.HIDDEN)
    default String getFileType() {
        // Shares the fileType key with the other file variants; choosing this one yields json.
        return "json";
    }

    @Schema(
            title = "JSON Path Filter Expression",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The JSON Path expression to filter or split the JSON file. Defaults to '$' (no split)."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.jsonPath")
    default String getJsonPath() {
        // $ selects the whole document, so by default the file is not split.
        return "$";
    }

    @Schema(
            title = "payload format",
            description = "Payload format use text to prevent unwanted conversion to json.",
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "text"
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.payloadFormat",
            visibility = SolaceSchemaVisibility.HIDDEN)
    @JsonProperty("payloadFormat")
    default String getPayloadFormat() {
        // Fixed to text, the only allowed value, to avoid unwanted conversion to JSON.
        return "text";
    }

}
