/*
 * Holds the binder-wide MQTT connection settings bound from the "mqtt.java" prefix, each with a
 * default used when nothing is configured. Lombok generates the accessors, and @Validated checks
 * the constraints on these fields when they are bound.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Size;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@Slf4j
@Data
@Validated
@ConfigurationProperties(prefix = "mqtt.java")
public class MQTTBinderProperties {

    private String version = "v5";
    /**
     * Rejects an empty array when binding, so at least one broker URL always remains; the default
     * supplies one local address.
     */
    @Size(min = 1)
    private String[] url = new String[]{"tcp://localhost:1883"};
    private String username = "";
    private String password = "";
    private boolean cleanSession = true;
    private int connectionTimeout = 30;
    private int keepAliveInterval = 60;
    private String persistence = "memory";
    /**
     * Boxed, unlike the other flags, so a setter can store null here even though the default is
     * false.
     */
    private Boolean automaticReconnect = false;
    private int automaticReconnectDelay = 0;
    private String persistenceDirectory = "/tmp/mqtt";

    // MQTT v5 specific properties
    private Long sessionExpiryInterval;
    /**
     * These v5 fields have no defaults, so the boxed ones stay null and the booleans stay false
     * unless configured.
     */
    private @Nullable Integer receiveMaximum;
    private Long maximumPacketSize;
    private Integer topicAliasMaximum;
    private boolean requestResponse;
    private boolean requestProblemInfo;
    private Map<String, String> userProperties = new HashMap<>();

    @NestedConfigurationProperty
    @Valid
    private @Nullable SslConfig ssl;
    @NestedConfigurationProperty
    @Valid
    private @Nullable WillConfig willAndTestament;
}
