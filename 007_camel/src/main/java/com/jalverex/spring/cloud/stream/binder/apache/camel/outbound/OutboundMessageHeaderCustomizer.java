package com.jalverex.spring.cloud.stream.binder.apache.camel.outbound;

import org.springframework.messaging.MessageHeaders;

/**
 * Optional bean that rewrites the headers of every message the Camel producer sends.
 */
public interface OutboundMessageHeaderCustomizer {
    /**
     * Returns the headers to send in place of the original ones of each outgoing message.
     */
    MessageHeaders customizeHeaders(MessageHeaders original);
}
