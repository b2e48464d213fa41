package com.jalverex.connector.mqtt.jsonschema.model.config;

/**
 * Enumeration of the MQTT versions.
 */
public enum MqttVersion {

  /** MQTT Version 5 */
  v5,

  /** MQTT Version 3 */
  v3
}
