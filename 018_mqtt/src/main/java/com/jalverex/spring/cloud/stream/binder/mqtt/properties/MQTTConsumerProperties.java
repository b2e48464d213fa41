/*
 * Holds per-binding consumer settings, with shared defaults bound from
 * "spring.cloud.stream.mqtt.default.consumer".
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Data
@Validated
@ConfigurationProperties("spring.cloud.stream.mqtt.default.consumer")
public class MQTTConsumerProperties {

    public static final String DEFAULT_SUB_CLIENT_ID = "solace.mqtt.client.id.source";
    
    /**
     * Rejects an empty or whitespace-only client id; the constant applies when none is set.
     */
    @NotBlank
    private String clientId = DEFAULT_SUB_CLIENT_ID;

    /**
     * Defaults to a single QoS level of 1.
     */
    private int[] qos = new int[]{1};

    private boolean binary = false;

    private String charset = "UTF-8";

    private String @Nullable [] allowedHeaders;

    private boolean dltEnabled;

    private String dltName;

}
