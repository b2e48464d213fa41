package com.jalverex.connector.mqtt.jsonschema.model.config;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Will and Testament Configuration model.
 */
@Schema(
    title = "Will Configuration"
)
@JsonPropertyOrder({
    "lastWillTopic",
    "lastWillQos",
    "lastWillRetain",
    "payload",
    "willDelayInterval",
    "messageExpiryInterval",
    "contentType",
    "responseTopic",
    "correlationData"
})
public interface WillAndTestamentSchema {

  /**
   * Gets the MQTT Last Will topic.
   *
   * @return the MQTT Last Will topic
   */
  @Schema(title = "Last Will Topic", description = "The MQTT Last Will topic to publish to.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.lastWillTopic")
  default String getLastWillTopic() {
    // An empty topic is the default, so a will configuration that sets no topic still yields
    // non-null text under the NullMarked package.
    return "";
  }

  /**
   * Gets the quality of service for the MQTT Last Will.
   *
   * @return the quality of service for the MQTT Last Will
   */
  @Schema(title = "Last Will QoS",
      description = "The quality of service for the MQTT Last Will.",
      minimum = "0",
      maximum = "2"
  )
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.lastWillQos")
  default int getLastWillQos() {
    // The schema bounds this QoS to 0 through 2, and the default of 0 is the lowest level.
    return 0;
  }

  /**
   * Checks if the MQTT Will Message is retained.
   *
   * @return the MQTT Will Message is retained
   */

  @Schema(title = "Last Will Retain", description = "Select to retain the MQTT Will Message.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.lastWillRetain")
  default boolean isLastWillRetain() {
    // The will message is not retained unless this is selected.
    return false;
  }

  /**
   * Gets the MQTT Will Message payload.
   *
   * @return the MQTT Will Message payload
   */
  @Schema(title = "Last Will Message", description = "The payload for the MQTT Will Message.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.payload")
  default String getPayload() {
    // The payload defaults to empty text, not null. An unset payload is therefore an empty
    // message.
    return "";
  }

  /**
   * Gets the MQTT Will Message delay interval.
   *
   * @return the MQTT Will Message delay interval
   */
  @Schema(title = "Will Message Delay Interval",
      description = "The number of seconds for the MQTT Will Message delay interval.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.willDelayInterval")
  Long getWillDelayInterval();

  /**
   * Gets the MQTT Will Message expiry interval.
   *
   * @return the MQTT Will Message expiry interval
   */
  @Schema(title = "Will Message Expiry Interval",
      description = "The number of seconds for the MQTT Will Message expiry interval.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.messageExpiryInterval")
  Long getMessageExpiryInterval();

  /**
   * Gets the MQTT Will Message Content Type.
   *
   * @return the MQTT Will Message Content Type
   */
  @Schema(title = "Will Message Content Type",
      description = "The Content Type of the MQTT Will Message.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.contentType")
  String getContentType();

  /**
   * Gets the MQTT response Topic.
   *
   * @return the MQTT response Topic
   */
  @Schema(title = "Response Topic",
      description = "The topic name for the MQTT response message.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.responseTopic")
  String getResponseTopic();

  /**
   * Gets the MQTT Correlation Data.
   *
   * @return the MQTT Correlation Data
   */
  @Schema(title = "Correlation Data",
      description = "The MQTT Correlation Data.")
  @SolacePropertySchema(configurationProperty = "mqtt.java.willAndTestament.correlationData")
  String getCorrelationData();
}
