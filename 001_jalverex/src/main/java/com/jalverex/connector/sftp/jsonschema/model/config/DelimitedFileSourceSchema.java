/*
 * Describes the delimited-file choice of the consumer's file format. Each getter carries form
 * metadata and, through @SolacePropertySchema, the consumer query-parameter key its value feeds.
 * The two delimiters can be edited by the user. fileType and payloadFormat are read-only and
 * hidden, and they pin the values that tag the file as delimited and its payload as JSON.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Properties for the Delimited File Source.
 */
@Schema(
        title = "Delimited File Configuration"
)
@JsonPropertyOrder({"eventDelimiter", "paramDelimiter"})
interface DelimitedFileSourceSchema {

    // Uses the same fileType key as the JSON and XML variants, so the default of whichever variant
    // is selected decides the value.
    @Schema(title = "File Type",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.fileType",
            visibility = SolaceSchemaVisibility.HIDDEN)
    default String getFileType() {
        return "delimited";
    }

    @Schema(
            title = "Event Delimiter",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The delimiter used to separate the events in the file."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.eventDelimiter")
    default String getEventDelimiter() {
        // The Java literal is two characters, a backslash and n, not a newline character.
        return "\\n";
    }

    @Schema(
            title = "Field Delimiter",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The delimiter used to separate the fields in each event."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.paramDelimiter")
    default String getParamDelimiter() {
        // A comma by default; it separates fields inside each event, while eventDelimiter
        // separates the events themselves.
        return ",";
    }

    // Read-only, with json as the only allowed value, because native CSV payloads are not
    // supported.
    @Schema(
            title = "payload format",
            description = "Payload format use json, native csv format is not yet supported.",
            accessMode = Schema.AccessMode.READ_ONLY,
            allowableValues = "json"
     )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.payloadFormat",
            visibility = SolaceSchemaVisibility.HIDDEN)
    @JsonProperty("payloadFormat")
    default String getPayloadFormat() {
        return "json";
    }

}
