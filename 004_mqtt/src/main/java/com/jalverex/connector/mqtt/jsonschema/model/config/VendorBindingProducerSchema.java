package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Vendor Binding producer configuration element.
 */
@RootConfigSchema
@JsonPropertyOrder({
    "destination",
    "clientId",
    "qos",
    "allowedHeaders",
    "retained",
    "async"
})
public interface VendorBindingProducerSchema {

  /**
   * Gets the binder.
   *
   * @return the binder
   */
  @Schema(title = "Binder", requiredMode = Schema.RequiredMode.REQUIRED,
      accessMode = Schema.AccessMode.READ_ONLY,
      allowableValues = {"mqtt"})
  @SolacePropertySchema(
      configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.binder"
  )
  default String getBinder() {
    // This default must match the only allowed value, "mqtt". Unlike the consumer binder, this
    // property has no HIDDEN visibility setting.
    return "mqtt";
  }

  /**
   * Gets the destination.
   *
   * @return the destination
   */
  @Schema(title = "Destination",
      description = "The MQTT topic name. "
          + "Alternatively, you can set a Smart Topic Destination on the Mapping step, "
          + "which will override this destination.",
      requiredMode = Schema.RequiredMode.REQUIRED,
      pattern = "^[^,]+$"
  )
  @SolacePropertySchema(
      configurationProperty = "spring.cloud.stream.bindings.{{core.bindingId}}.destination"
  )
  String getDestination();

  /**
   * Gets the Client Id.
   *
   * @return the Client Id
   */
  @Schema(title = "Client Id",
      description = "The client identifier for the publisher connection."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.producer.clientId")
  String getClientId();

  /**
   * Gets the QOS.
   *
   * @return the QOS
   */
  @Schema(title = "QoS",
      description = "The quality of service for published messages."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.producer.qos")
  default int getQos() {
    // QoS defaults to 1 for published messages. No range is declared in the schema for this value.
    return 1;
  }

  /**
   * Checks if retained is enabled.
   *
   * @return true if the retained enabled ,false otherwise
   */
  @Schema(title = "Retained",
      description = "Select to retain published messages."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.producer.retained")
  default boolean isRetained() {
    // Published messages are not retained unless this is selected.
    return false;
  }

  /**
   * Checks if async is enabled.
   *
   * @return true if the async enabled ,false otherwise
   */
  @Schema(title = "Async Publish",
      description = "Select to publish asynchronously."
  )
  @SolacePropertySchema(configurationProperty =
      "spring.cloud.stream.mqtt.bindings.{{core.bindingId}}.producer.async")
  default boolean isAsync() {
    // Publishing is synchronous unless this is selected.
    return false;
  }
}
