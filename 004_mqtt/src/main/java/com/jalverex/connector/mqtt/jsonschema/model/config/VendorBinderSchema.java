package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaSensitivity;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Vendor Binder singleton configuration element.
 */
@RootConfigSchema(repeatability = RootConfigSchema.Repeatability.SINGLETON)
@JsonPropertyOrder({
    "url",
    "version",
    "username",
    "password",
    "cleanSession",
    "sessionExpiryInterval",
    "automaticReconnect",
    "automaticReconnectDelay",
    "connectionTimeout",
    "keepAliveInterval"
})
public interface VendorBinderSchema {

  /**
   * Gets the comma-separated list of MQTT server URIs.
   *
   * @return the MQTT server URIs
   */
  @Schema(title = "MQTT Server URIs",
      description = "The comma-separated list of MQTT server URIs, such as tcp://host:port.",
      requiredMode = Schema.RequiredMode.REQUIRED
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.url")
  String getUrl();

  /**
   * Gets the MQTT version.
   *
   * @return the MQTT version
   */
  @Schema(title = "MQTT Version",
      description = "The MQTT version.",
      requiredMode = Schema.RequiredMode.REQUIRED
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.version")
  default MqttVersion getVersion() {
    // The version is marked required in the schema, yet v5 is the value when none is given. The
    // consumer destination description limits shared subscriptions to v5, so changing this default
    // changes what a bare configuration can subscribe to.
    return MqttVersion.v5;
  }

  /**
   * Gets the username for authentication.
   *
   * @return the username
   */
  @Schema(title = "Username",
      description = "The username for authentication with the MQTT broker."
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.username")
  String getUsername();


  /**
   * Gets the password for authentication.
   *
   * @return the password
   */
  @Schema(title = "Password",
      description = "The password for authentication with the MQTT broker."
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.password",
      sensitivity = SolaceSchemaSensitivity.SECRET)
  String getPassword();

  /**
   * Checks if MQTT Clean Session is enabled.
   *
   * @return the MQTT Clean Session enabled
   */
  @Schema(title = "Enable Clean Session",
      description = "Select to enable an MQTT Clean Session."
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.cleanSession")
  default boolean isCleanSession() {
    // Clean session defaults to on. For a configuration that sets nothing, the broker is asked not
    // to keep prior session state.
    return true;
  }

  /**
   * Gets the MQTT Session Expiry interval.
   *
   * @return the MQTT session expiry interval
   */
  @Schema(title = "Session Expiry Interval",
      description = "The number of seconds for the MQTT Session Expiry Interval.",
      minimum = "0"
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.sessionExpiryInterval")
  Long getSessionExpiryInterval();

  /**
   * Checks if automatic reconnect is enabled.
   *
   * @return true if the automatic reconnect enabled
   */
  @Schema(title = "Enable Automatic Reconnect",
      description = "Select to enable automatic reconnect."
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.automaticReconnect")
  default boolean isAutomaticReconnect() {
    // Automatic reconnect defaults to on. The reconnect delay below takes effect together with
    // this setting.
    return true;
  }

  /**
   * Gets the Automatic Reconnect Delay interval.
   *
   * @return the  Automatic Reconnect Delay
   */
  @Schema(title = "Automatic Reconnect Delay",
      description = "The maximum number of seconds to wait before attempting to reconnect.",
      minimum = "0"
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.automaticReconnectDelay")
  default int getAutomaticReconnectDelay() {
    // This is the upper bound on the wait between reconnect attempts, in seconds, not a fixed
    // pause. The schema minimum of 0 accepts zero, so an immediate retry passes validation.
    return 30;
  }

  /**
   * Gets the Connection Timeout interval.
   *
   * @return the Connection Timeout
   */
  @Schema(title = "Connection Timeout",
      description = "The number of seconds for the connection timeout.",
      minimum = "0"
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.connectionTimeout")
  default int getConnectionTimeout() {
    // The connection timeout is in seconds. The schema minimum of 0 allows zero to be configured.
    return 30;
  }

  /**
   * Gets the MQTT Keep Alive interval.
   *
   * @return the MQTT Keep Alive interval
   */
  @Schema(title = "Keep-Alive Interval",
      description = "The number of seconds for the MQTT Keep Alive interval.",
      minimum = "0"
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.keepAliveInterval")
  default int getKeepAliveInterval() {
    // The keep-alive interval is in seconds. The schema minimum of 0 allows zero to be configured.
    return 60;
  }

  /**
   * Gets the SSL configuration.
   *
   * @return the SSL configuration
   */
  @Schema(title = "SSL Configuration",
      anyOf = {DisabledSslSchema.class, SslSchema.class})
  Object getSslConfig();

  /**
   * Gets the will and testament configuration.
   *
   * @return the will and testament configuration
   */
  @Schema(title = "Will Configuration",
      anyOf = {DisabledWillAndTestamentSchema.class, WillAndTestamentSchema.class})
  Object getWillConfig();

  /**
   * Marker schema for missing sslConfig.
   */
  @Schema(title = "Disable SSL Configuration")
  interface DisabledSslSchema {}

  /**
   * Marker schema for missing willConfig.
   */
  @Schema(title = "Disable Will Configuration")
  interface DisabledWillAndTestamentSchema {}
}
