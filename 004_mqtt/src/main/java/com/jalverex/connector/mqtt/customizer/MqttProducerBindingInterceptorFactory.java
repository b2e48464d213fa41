/*
 * Turns Map and Collection payloads into JSON strings before they are sent through an MQTT
 * binding. The factory gets the JSON ObjectMapper from the registry once, at construction. Each
 * call for the "mqtt" binder type creates an interceptor that uses that shared mapper.
 */
package com.jalverex.connector.mqtt.customizer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.Collection;
import java.util.Map;

import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.util.MimeTypeUtils;

public class MqttProducerBindingInterceptorFactory implements ProducerBindingMessageInterceptorFactory {

    /**
     * Mapper registered for application/json. It is fetched once and shared by every interceptor
     * this factory creates.
     */
    private final ObjectMapper objectMapper;

    public MqttProducerBindingInterceptorFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        this.objectMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
    }

    @Nullable
    @Override
    public ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties producerProperties) {
        // The binder type must match "mqtt" exactly, including case. Any other binder gets null,
        // so no interceptor is added to its binding.
        return binderType.equals("mqtt") ? new Interceptor(this.objectMapper) : null;
    }

    @Override
    public int getOrder() {
        // Returns the smallest possible int, so no other factory can report a lower order value.
        return Integer.MIN_VALUE;
    }

    private static class Interceptor implements ProducerBindingMessageInterceptor {

        private final ObjectMapper objectMapper;

        private Interceptor(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public Message<?> before(Message<?> message) {
            Object payload = message.getPayload();
            // Only Map and Collection payloads are rewritten. For example, a Map {a=1} is sent as
            // the String {"a":1}.
            if (payload instanceof Map || payload instanceof Collection) {
                try {
                    String asString = this.objectMapper.writeValueAsString(payload);
                    // The message is rebuilt with the JSON string as payload and the original
                    // headers.
                    return new GenericMessage<>(asString, message.getHeaders());
                } catch (JsonProcessingException e) {
                    throw new MessagingException("Failed to convert payload to JSON String", e);
                }
            }
            // Any other payload, such as a String or byte[], passes through unchanged.
            return message;
        }
    }
}
