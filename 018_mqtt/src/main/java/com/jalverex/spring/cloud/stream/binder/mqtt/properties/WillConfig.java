/*
 * Holds the topic, QoS, retain flag, payload and extra properties of an MQTT will message. Lombok
 * generates its accessors, equality and toString.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;

@Slf4j
@Validated
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class WillConfig {
    @NotNull
    private String lastWillTopic;
    private int lastWillQos = 0;
    private boolean lastWillRetain = false;
    @NotNull
    private String payload;
    private boolean payloadFormatIndicator;
    /**
     * These intervals are boxed Long, so they stay null when unset, unlike the primitive fields
     * above.
     */
    private Long willDelayInterval;
    private Long messageExpiryInterval;
    private String contentType = "";
    private String responseTopic = "";
    private String correlationData = "";
}
