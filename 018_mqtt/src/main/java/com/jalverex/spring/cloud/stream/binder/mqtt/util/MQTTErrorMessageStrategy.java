package com.jalverex.spring.cloud.stream.binder.mqtt.util;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.integration.support.ErrorMessageUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;

/**
 * Builds error messages that keep the failed message as original message and carry its
 * acknowledgment callback and raw MQTT message, so the error handler can republish and ack it.
 */
public class MQTTErrorMessageStrategy implements ErrorMessageStrategy {

    @Override
    public ErrorMessage buildErrorMessage(Throwable throwable, @Nullable AttributeAccessor attributes) {
        Object inputMessage = attributes == null ? null : attributes.getAttribute(ErrorMessageUtils.INPUT_MESSAGE_CONTEXT_KEY);
        // Without the failed message (no attributes, or no input message among them), the error
        // message carries only the exception.
        if (!(inputMessage instanceof Message<?> message)) {
            return new ErrorMessage(throwable);
        }
        Map<String, Object> headers = new HashMap<>();
        // Only these two headers are copied. The failed message's other headers stay on the
        // original message.
        for (String name : new String[] {IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, IntegrationMessageHeaderAccessor.SOURCE_DATA}) {
            Object value = message.getHeaders().get(name);
            // An absent header is left out rather than stored as null.
            if (value != null) {
                headers.put(name, value);
            }
        }
        return new ErrorMessage(throwable, headers, message);
    }
}
