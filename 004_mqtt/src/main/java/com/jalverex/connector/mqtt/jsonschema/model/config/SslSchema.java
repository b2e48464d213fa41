package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;
import com.jalverex.connector.core.jsonschema.annotation.keyword.standard.AdditionalSchemaAttributes;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * SSL Configuration model.
 */
@Schema(
    title = "SSL Configuration"
)
@JsonPropertyOrder({
    "caFile",
    "clientCertificateFile",
    "clientKeyFile",
    "clientKeyPassword",
    "serverHostNameVerification"
})
public interface SslSchema {

  /**
   * Gets the Certificate Authority certificate file.
   *
   * @return the certificate file
   */
  @Schema(title = "Certificate Authority (CA) certificate",
      description = "The Certificate Authority (CA) certificate.",
      format = "file")
  @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
  @SolacePropertySchema(
      configurationProperty = "mqtt.java.ssl.caFile",
      sensitivity = SolaceSchemaSensitivity.SECRET)
  String getCaFile();

  /**
   * Gets the client certificate file.
   *
   * @return the client certificate file
   */
  @Schema(title = "Client Certificate",
      description = "The client certificate.",
      format = "file")
  @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
  @SolacePropertySchema(
      configurationProperty = "mqtt.java.ssl.clientCertificateFile",
      sensitivity = SolaceSchemaSensitivity.SECRET)
  String getClientCertificateFile();

  /**
   * Gets the client private key file.
   *
   * @return the client private key file
   */
  @Schema(title = "Client Private Key",
      description = "The client private key.",
      format = "file")
  @AdditionalSchemaAttributes(contentMediaType = "application/octet-stream")
  @SolacePropertySchema(
      configurationProperty = "mqtt.java.ssl.clientKeyFile",
      sensitivity = SolaceSchemaSensitivity.SECRET)
  String getClientKeyFile();

  /**
   * Gets the client private key password.
   *
   * @return the client private key password
   */
  @Schema(title = "Client Private Key Password",
      description = "The client private key password."
  )
  @SolacePropertySchema(
      configurationProperty = "mqtt.java.ssl.password",
      sensitivity = SolaceSchemaSensitivity.SECRET)
  default String getClientKeyPassword() {
    // Returning an empty string rather than null keeps this getter non-null under the
    // package-level NullMarked rule. It also means an unset password is reported as empty text.
    // The key file and certificates are abstract and have no default.
    return "";
  }

  /**
   * Checks whether server hostname verification is enabled.
   *
   * @return true if server hostname verification is enabled, false otherwise
   */
  @Schema(title = "Server Hostname Verification",
      description = "Select to enable server hostname verification.")
  @SolacePropertySchema(
      configurationProperty = "mqtt.java.ssl.sslHostNameVerification")
  default boolean isServerHostNameVerification() {
    // Hostname verification is on unless it is deselected, as in the binder's SSL settings.
    return true;
  }
}
