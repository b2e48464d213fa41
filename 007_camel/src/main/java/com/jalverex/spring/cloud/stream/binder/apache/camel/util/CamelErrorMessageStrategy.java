/*
 * Turns a failure and its optional attribute context into a Spring Integration ErrorMessage. The
 * failed input message, an acknowledgment callback and source data are copied from the context
 * when present, so error handlers can see what failed and acknowledge it.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.util;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.integration.support.ErrorMessageUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;

public class CamelErrorMessageStrategy implements ErrorMessageStrategy {

    /**
     * Attribute names read from the accessor; the headers they fill use the standard Spring
     * Integration names instead.
     */
    public static final String ACKNOWLEDGMENT_CALLBACK_KEY = "Camel_acknowledgmentCallback";
    public static final String SOURCE_MESSAGE_KEY = "Camel_sourceData";

    private static final Logger LOGGER = LoggerFactory.getLogger(CamelErrorMessageStrategy.class);

    public ErrorMessage buildErrorMessage(Throwable throwable, @Nullable AttributeAccessor attributeAccessor) {
        Map<String, Object> headers = new HashMap<>();
        Object inputMessage = null;
        if (attributeAccessor == null) {
            LOGGER.debug("No attributeAccessor was found, making empty ErrorMessage with just the throwable");
        } else {
            // The failed message is read under the framework's shared context key, not a
            // Camel-prefixed one.
            inputMessage = attributeAccessor.getAttribute(ErrorMessageUtils.INPUT_MESSAGE_CONTEXT_KEY);
            // Reads ACKNOWLEDGMENT_CALLBACK_KEY but stores it under the header name
            // "acknowledgmentCallback", without the prefix.
            Object acknowledgmentCallback = attributeAccessor.getAttribute(ACKNOWLEDGMENT_CALLBACK_KEY);
            // Missing attributes add no header, so the header map may stay empty.
            if (acknowledgmentCallback != null) {
                headers.put(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, acknowledgmentCallback);
            }

            // Like the callback, source data moves from a Camel-prefixed attribute to the
            // unprefixed SOURCE_DATA header.
            Object sourceData = attributeAccessor.getAttribute(SOURCE_MESSAGE_KEY);
            if (sourceData != null) {
                headers.put(IntegrationMessageHeaderAccessor.SOURCE_DATA, sourceData);
            }
        }

        // The original message is attached only when the attribute is a Message; any other value
        // is dropped.
        return inputMessage instanceof Message ? new ErrorMessage(throwable, headers, (Message) inputMessage) : new ErrorMessage(throwable, headers);
    }
}
