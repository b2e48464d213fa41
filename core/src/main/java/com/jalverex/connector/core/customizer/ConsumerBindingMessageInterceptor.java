package com.jalverex.connector.core.customizer;

import org.springframework.messaging.Message;

/**
 * Rewrites a message after the consumer binding received it.
 */
public interface ConsumerBindingMessageInterceptor {

    /**
     * The returned message is passed on in place of the one given.
     */
    Message<?> after(Message<?> message);
}
