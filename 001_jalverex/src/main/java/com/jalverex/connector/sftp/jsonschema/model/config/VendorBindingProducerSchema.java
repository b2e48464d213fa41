/*
 * Declares the SFTP producer binding form, the write-side counterpart of the consumer schema. It
 * has the same connection and credential fields, mapped instead to Camel producer endpoint query
 * parameters, and it has no file-format choice. It adds a write mode for existing files and two
 * rotation limits, maxFileSize and maxEventsPerFile, whose defaults of 0 mean unlimited. The
 * binder stays fixed to camel and hidden, and secrets carry SECRET sensitivity.
 */
package com.jalverex.connector.sftp.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.keyword.standard.AdditionalSchemaAttributes;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * Properties for the Camel S/FTP producer.
 */
@RootConfigSchema
@JsonPropertyOrder({ "destination", "username", "password", "privateKeyFile", "privateKeyPassphrase",
        "knownHostsFile", "writeMode", "maxFileSize", "maxEventsPerFile", "additionalProperties" })
@Schema(title = "SFTP Server Configuration")
public interface VendorBindingProducerSchema {

    // Read-only and hidden, with camel as the only value, so users cannot choose another binder.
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

    // Required; the pattern needs one or more characters and no comma.
    @Schema(title = "SFTP Server URI",
            description = "The URI of the SFTP data source, including the parent directory. Format sftp://<host>:<port>/<startDirectory>",
            requiredMode = Schema.RequiredMode.REQUIRED,
            pattern = "^[^,]+$")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination"
    )
    String getDestination();

    // The same username field as the consumer, but written under the producer endpoint's query
    // parameters.
    @Schema(title = "Username",
            description = "The username to authenticate with the SFTP server.",
            requiredMode = Schema.RequiredMode.REQUIRED
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.username"
    )
    String getUsername();

    // Optional and SECRET; the key file, passphrase and known hosts file are marked the same way.
    @Schema(title = "Password",
            description = "The password to authenticate with the SFTP server."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.password",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPassword();

    // Supplied as an octet-stream file upload rather than a typed string.
    @Schema(title = "Private Key File",
            description = "The client private key.",
            format = "file"
    )
    @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.privateKeyFile",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPrivateKeyFile();

    @Schema(title = "Private Key Passphrase",
            description = "The private key passphrase."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.privateKeyPassphrase",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getPrivateKeyPassphrase();

    // Read as a file upload of raw bytes, like the private key.
    @Schema(title = "Known Hosts File",
            description = "The known hosts file.",
            format = "file"
    )
    @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.knownHostsFile",
            sensitivity = SolaceSchemaSensitivity.SECRET)
    String getKnownHostsFile();

    // The form value feeds the fileExist query parameter, so the name shown in the form and the
    // endpoint option differ. Append is the default and one of three allowed values.
    @Schema(title = "Write Mode",
            description = "Select what to do if the target file already exists.",
            requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = { "Append", "Override", "Fail" }
            )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.fileExist"
    )
    default String getWriteMode() {
        return "Append";
    }

    // In bytes; the default of 0 means there is no size limit on a file.
    @Schema(title = "Maximum File Size",
            description = "The maximum file size (in bytes) for file rotation. Default 0 (unlimited)"
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.maxFileSize"
    )
    default long getMaxFileSize() {
        return 0;
    }

    // Counts events per file; the default of 0 sets no limit, and both limits are long values.
    @Schema(title = "Maximum Number of Events",
            description = "The maximum number of events per file for file rotation. Default 0 (unlimited)"
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters.maxEventsPerFile"
    )
    default long getMaxEventsPerFile() {
        return 0;
    }

    // Mapped to the producer query-parameters prefix itself, which the named fields extend with
    // their own names.
    @Schema(title = "Additional Properties",
            description = "Additional properties for the SFTP server."
    )
    @SolacePropertySchema(
            configurationProperty = "spring.cloud.stream.camel.bindings.{{core.bindingId}}.producer.endpoint.query-parameters"
    )
    Map<String, String> getAdditionalProperties();


}
