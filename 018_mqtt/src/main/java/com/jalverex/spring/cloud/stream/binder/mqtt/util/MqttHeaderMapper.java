package com.jalverex.spring.cloud.stream.binder.mqtt.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.springframework.integration.mapping.HeaderMapper;
import org.springframework.messaging.MessageHeaders;

/**
 * Maps MQTT v5 properties with Spring Integration's mapper, by header name patterns. Inbound, every
 * user property becomes a header unless patterns are set. Outbound, only String headers (and the
 * standard v5 properties) are offered to the patterns; other values such as callbacks are skipped.
 */
public class MqttHeaderMapper implements HeaderMapper<MqttProperties> {

    private static final Set<String> STANDARD_PROPERTIES = Set.of("contentType", "mqtt_messageExpiryInterval",
            "mqtt_responseTopic", "mqtt_correlationData");

    private final org.springframework.integration.mqtt.support.MqttHeaderMapper delegate =
            new org.springframework.integration.mqtt.support.MqttHeaderMapper();

    public MqttHeaderMapper() {
        // By default, every inbound user property becomes a header, until setInboundHeaderPatterns
        // replaces the patterns.
        this.delegate.setInboundHeaderNames("*");
    }

    public void setInboundHeaderPatterns(String... patterns) {
        this.delegate.setInboundHeaderNames(patterns);
    }

    public void setOutboundHeaderPatterns(String... patterns) {
        this.delegate.setOutboundHeaderNames(patterns);
    }

    @Override
    public void fromHeaders(MessageHeaders headers, MqttProperties target) {
        // Rebuilt as a new map, because the headers handed on are made through MessageHeaders'
        // protected constructor, which only a subclass can reach.
        Map<String, Object> mappable = new HashMap<>();
        headers.forEach((name, value) -> {
            // The standard v5 properties pass even when their value is not a String.
            if (value instanceof String || STANDARD_PROPERTIES.contains(name)) {
                mappable.put(name, value);
            }
        });
        // Without the id and timestamp that the public constructor would add back.
        this.delegate.fromHeaders(new MessageHeaders(mappable, MessageHeaders.ID_VALUE_NONE, -1L) { }, target);
    }

    @Override
    public Map<String, Object> toHeaders(MqttProperties source) {
        return this.delegate.toHeaders(source);
    }
}
