/*
 * Binds producer settings for the MQTT binder from configuration under the default producer
 * prefix, starting from the defaults below. Because the class is @Validated, Spring Boot rejects
 * the binding if the client id is blank or the QoS falls outside 0 to 2.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.constraints.NotBlank;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.validator.constraints.Range;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@Validated
@ConfigurationProperties("spring.cloud.stream.mqtt.default.producer")
public class MQTTProducerProperties {
    public static final String DEFAULT_PUB_CLIENT_ID = "solace.mqtt.client.id.sink";

    @NotBlank
    private String clientId = DEFAULT_PUB_CLIENT_ID;

    private boolean useTopicExpression = true;

    /**
     * The default expression reads the scst_targetDestination header from a message's headers map.
     */
    private String topicExpression = "headers[scst_targetDestination]";

    /**
     * MQTT defines three delivery levels, numbered 0 to 2; the default of 1 is at-least-once.
     */
    @Range(min = 0, max = 2)
    private int qos = 1;

    private boolean retained = false;

    private String charset = "UTF-8";

    private boolean async = false;

    private String @Nullable [] allowedHeaders;
}
