/*
 * Declares the SFTP consumer binding form: connection, credential and file-format settings. Each
 * is mapped through @SolacePropertySchema onto a Spring Cloud Stream binding key or a Camel
 * consumer endpoint query parameter. The binder is fixed to camel and hidden, and credentials are
 * marked SECRET. The file format is a oneOf over the delimited, JSON and XML variants, whose
 * hidden defaults supply fileType and payloadFormat. The property order puts the server URI first
 * and additional properties last.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.keyword.standard.AdditionalSchemaAttributes;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * Properties for the Camel S/FTP consumer.
 */
@RootConfigSchema
@JsonPropertyOrder({ "destination", "username", "password", "privateKeyFile", "privateKeyPassphrase",
        "knownHostsFile", "fileConfig", "additionalProperties" })
@Schema(title = "SFTP Server Configuration")
public interface VendorBindingConsumerSchema {

    // Hidden and read-only, with camel as the only allowed value, which pins the binding's binder.
    @Schema(
        title = "Binder",
        requiredMode = Schema.RequiredMode.REQUIRED,
        accessMode = Schema.AccessMode.READ_ONLY,
        allowableValues = "camel"
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder",
            visibility = SolaceSchemaVisibility.HIDDEN
    )
    default String getBinder() {
        return "camel";
    }

    // Required; the pattern needs at least one character and forbids commas.
    @Schema(title = "SFTP Server URI",
            description = "The URI of the SFTP data source, including the parent directory. Format sftp://<host>:<port>/<startDirectory>",
            requiredMode = Schema.RequiredMode.REQUIRED,
            pattern = "^[^,]+$")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination"
    )
    String getDestination();

    @Schema(title = "Username",
            description = "The username to authenticate with the SFTP server.",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.username"
    )
    String getUsername();

    // Optional, unlike username, and flagged SECRET like the private key, passphrase and known
    // hosts file.
    @Schema(title = "Password",
            description = "The password to authenticate with the SFTP server."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.password",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPassword();

    // Entered as a file with octet-stream content rather than as plain text.
    @Schema(title = "Private Key File",
            description = "The client private key.",
            format = "file"
    )
    @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.privateKeyFile",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPrivateKeyFile();

    @Schema(title = "Private Key Passphrase",
            description = "The private key passphrase."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.privateKeyPassphrase",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPrivateKeyPassphrase();

    @Schema(title = "Known Hosts File",
            description = "The known hosts file.",
            format = "file"
    )
    @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters.knownHostsFile",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getKnownHostsFile();

    // The user picks exactly one of the three file variants. There is no configuration key here
    // because each variant's getters carry their own.
    @Schema(
            title = "File Format",
            requiredMode = Schema.RequiredMode.REQUIRED,
            oneOf = {
                DelimitedFileSourceSchema.class,
                JSONFileSourceSchema.class,
                XMLFileSourceSchema.class
            }
     )
    Object getFileConfig();

    // Its key is the query-parameters prefix itself, which the named fields extend with their own
    // names.
    @Schema(title = "Additional Properties",
            description = "Additional properties for the SFTP server."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.consumer.endpoint.query-parameters"
    )
    Map<String, String> getAdditionalProperties();

    // @JsonUnwrapped makes Jackson inline this object's properties into the parent instead of
    // nesting them under a typeAnnotations key.
    @JsonUnwrapped
    TypeAnnotations getTypeAnnotations();

    // Declares no members, so unwrapping it adds no properties.
    interface TypeAnnotations {
    }
}
