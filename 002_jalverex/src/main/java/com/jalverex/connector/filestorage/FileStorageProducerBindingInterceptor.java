/*
 * Rebuilds each outgoing message from its own payload and headers before it is produced; no header
 * is added, removed or renamed.
 */
package com.jalverex.connector.filestorage;

import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;

import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

public class FileStorageProducerBindingInterceptor implements ProducerBindingMessageInterceptor {

    @Override
    public Message<?> before(final Message<?> message) {
        final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
        return new GenericMessage<>(message.getPayload(), headerAccessor.getMessageHeaders());
    }

}
