/*
 * Defines the consumer side of an MQTT binding as annotated getters, one configuration property
 * per field, with defaults supplied by default methods and a "{{core.bindingId}}" placeholder in
 * each property key. Binder and destination go under the generic bindings prefix, while clientId,
 * qos and the DLT settings go under the MQTT-specific one. The destination pattern accepts one
 * topic or several separated by single commas, such as "a/b,c/#", but rejects "a,,b" and any
 * leading or trailing comma.
 */
package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolaceSchemaVisibility;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Vendor Binding consumer configuration element.
 */
@RootConfigSchema
@JsonPropertyOrder({
    "destination",
    "clientId",
    "qos",
    "allowedHeaders",
    "dltEnabled",
    "dltName"
})
public interface VendorBindingConsumerSchema {

  /**
   * Gets the binder.
   *
   * @return the binder
   */
  @Schema(title = "Binder", requiredMode = Schema.RequiredMode.REQUIRED,
      accessMode = Schema.AccessMode.READ_ONLY,
      allowableValues = {"mqtt"})
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.bindings.{{core.bindingId}}.binder",
      visibility = SolaceSchemaVisibility.HIDDEN)
  default String getBinder() {
    // The schema allows only "mqtt" here and marks the field read-only and hidden, so this fixed
    // default is the binder value this element supplies.
    return "mqtt";
  }

  /**
   * Gets the destination.
   *
   * @return the destination
   */
  @Schema(title = "Destination",
      description = "The MQTT topic name. "
          + "It supports multiple comma-separated topics, wildcards, "
          + "and shared subscription (v5 only).",
      requiredMode = Schema.RequiredMode.REQUIRED,
      pattern = "^[^,]+(,[^,]+)*$"
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.bindings.{{core.bindingId}}.destination")
  String getDestination();

  /**
   * Gets the Client Id.
   *
   * @return the Client Id
   */
  @Schema(title = "Client Id",
      description = "The client identifier for the consumer connection."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.consumer.clientId")
  String getClientId();

  /**
   * Gets the QOS.
   *
   * @return the QOS
   */
  @Schema(title = "QoS",
      description = "The quality of service for consumed messages."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.consumer.qos")
  default int getQos() {
    // Consumers default to QoS 1 when no value is given, matching the producer schema's default;
    // the value is written to the consumer.qos key.
    return 1;
  }

  /**
   * Checks if DLT is enabled.
   *
   * @return true if the DLT is enabled ,false otherwise
   */
  @Schema(title = "Enable DLT",
      description = "Select to enable Dead-Letter topics."
  )
  @SolacePropertySchema(
      configurationProperty = "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.consumer.dltEnabled")
  boolean isDltEnabled();


  /**
   * Gets the DLT name/destination.
   *
   * @return the DLT destination
   */
  @Schema(title = "DLT Name",
      description = "The name of the Dead-Letter topic."
  )
  @SolacePropertySchema(
      configurationProperty = "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.consumer.dltName")
  String getDltName();
}
