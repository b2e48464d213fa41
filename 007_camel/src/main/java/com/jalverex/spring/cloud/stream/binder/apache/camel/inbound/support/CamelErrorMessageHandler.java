/*
 * Settles the Camel exchange behind a failed inbound message. When the ErrorMessage's failure has
 * a RequeueCurrentMessageException anywhere in its cause chain, the exchange is requeued;
 * otherwise it is rejected. The acknowledgment callback is looked up on the error message first
 * and then on its original message. Nothing is settled when no callback is found or when the
 * callback was already acknowledged.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.support;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.RequeueCurrentMessageException;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;

/**
 * Settles the consumed Camel exchange of a failed message: requeue when a
 * RequeueCurrentMessageException is in the cause chain, else reject.
 */
public class CamelErrorMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CamelErrorMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        if (!(message instanceof ErrorMessage errorMessage)) {
            LOGGER.warn("Expected an ErrorMessage, not {}, ignoring", message.getClass().getName());
            return;
        }
        // The original message is consulted only when the error message carries no callback header
        // of its own.
        AcknowledgmentCallback acknowledgmentCallback = StaticMessageHeaderAccessor.getAcknowledgmentCallback(errorMessage);
        Message<?> originalMessage = errorMessage.getOriginalMessage();
        if (acknowledgmentCallback == null && originalMessage != null) {
            acknowledgmentCallback = StaticMessageHeaderAccessor.getAcknowledgmentCallback(originalMessage);
        }
        if (acknowledgmentCallback == null) {
            LOGGER.warn("No acknowledgment callback on the failed message, nothing to settle", errorMessage.getPayload());
            return;
        }
        // An exchange already settled, for example acknowledged before the failure, keeps that
        // outcome.
        if (acknowledgmentCallback.isAcknowledged()) {
            return;
        }
        if (isRequeue(errorMessage.getPayload())) {
            LOGGER.debug("Requeueing failed message", errorMessage.getPayload());
            AckUtils.requeue(acknowledgmentCallback);
        } else {
            LOGGER.warn("Rejecting failed message", errorMessage.getPayload());
            AckUtils.reject(acknowledgmentCallback);
        }
    }

    /**
     * indexOfType also matches subclasses at any depth of the chain; a null throwable gives -1, so
     * the message is rejected.
     */
    private static boolean isRequeue(@Nullable Throwable throwable) {
        return ExceptionUtils.indexOfType(throwable, RequeueCurrentMessageException.class) > -1;
    }
}
