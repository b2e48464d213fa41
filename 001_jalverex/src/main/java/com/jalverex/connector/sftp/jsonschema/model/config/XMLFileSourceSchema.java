/*
 * Describes the XML-file choice of the consumer's file format. It has a user-editable XPath
 * expression plus read-only, hidden fileType and payloadFormat values that fix the type to xml and
 * the payload to text. It is package-private and is reached through the oneOf in the consumer
 * schema.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Properties for the XML File Source.
 */
@Schema(
        title = "XML File Configuration"
)
@JsonPropertyOrder("xPath")
interface XMLFileSourceSchema {
    /**
     * The same hidden fileType key as the other variants; this one supplies xml.
     */
    @Schema(title = "File Type",
            accessMode = Schema.AccessMode.READ_ONLY,
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.fileType",
            visibility = SolaceSchemaVisibility.HIDDEN)
    default String getFileType() {
        return "xml";
    }

    /**
     * The explicit xPath name keeps the property matching the order annotation, since Jackson's
     * default naming would turn getXPath into xpath.
     */
    @Schema(
            title = "XPath Filter Expression",
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "The XPath expression to filter or split the XML file. Defaults to '/' (no split)."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.xPath")
    @JsonProperty("xPath")
    default String getXPath() {
        // The root path selects the whole document, leaving the file unsplit by default.
        return "/";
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
        // Fixed to text, the only allowed value, to avoid unwanted JSON conversion.
        return "text";
    }

}
