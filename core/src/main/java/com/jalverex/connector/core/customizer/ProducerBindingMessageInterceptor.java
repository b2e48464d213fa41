package com.jalverex.connector.core.customizer;

import org.springframework.messaging.Message;

/**
 * Rewrites a message before the producer binding publishes it.
 */
public interface ProducerBindingMessageInterceptor {

    /**
     * The returned message is passed on in place of the one given.
     */
    Message<?> before(Message<?> message);
}
