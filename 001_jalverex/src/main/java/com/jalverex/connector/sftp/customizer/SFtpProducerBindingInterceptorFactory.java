/*
 * Builds producer interceptors that turn Map and Collection payloads into JSON strings before
 * sending, but only for bindings whose binder type is "camel". The factory fetches one JSON
 * ObjectMapper and shares it with every Interceptor it creates. Each Interceptor's before call
 * returns a new message with the original headers.
 */
package com.jalverex.connector.sftp.customizer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.Collection;
import java.util.Map;

import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.util.MimeTypeUtils;

public class SFtpProducerBindingInterceptorFactory implements ProducerBindingMessageInterceptorFactory {

    private final ObjectMapper objectMapper;

    public SFtpProducerBindingInterceptorFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        // The mapper is looked up once, at construction, so later changes to the registry do not
        // reach interceptors.
        objectMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
    }

    @Override
    @Nullable
    public ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties) {
        // Any other binder type returns null, so that binding gets no interceptor; the properties
        // are ignored.
        return "camel".equals(binderType) ? new Interceptor(objectMapper) : null;
    }

    @Override
    public int getOrder() {
        // Puts this factory first when factories are sorted by Ordered.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    private static class Interceptor implements ProducerBindingMessageInterceptor {

        private final ObjectMapper objectMapper;

        private Interceptor(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public Message<?> before(Message<?> message) {
            // Map and Collection payloads are serialized to a JSON string; anything else passes through unchanged.
            Object payload = message.getPayload();
            if (payload instanceof Map || payload instanceof Collection) {
                try {
                    // The headers are reused unchanged. With default mapper settings, a List of 1
                    // and 2 becomes the String payload "[1,2]".
                    return new GenericMessage<>(objectMapper.writeValueAsString(payload), message.getHeaders());
                } catch (JsonProcessingException e) {
                    // Jackson's checked exception is wrapped in an unchecked MessagingException,
                    // so the send fails.
                    throw new MessagingException("Failed to convert payload to JSON String", e);
                }
            } else {
                return message;
            }
        }
    }
}
