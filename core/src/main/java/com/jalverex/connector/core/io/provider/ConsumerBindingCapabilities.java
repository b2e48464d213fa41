package com.jalverex.connector.core.io.provider;

/**
 * What one consumer binding supports; its acknowledgment mode decides who settles each message.
 */
public interface ConsumerBindingCapabilities {

    String getBindingName();

    ConsumerAckMode getAcknowledgmentMode();

    enum ConsumerAckMode {
        /** The binder settles the message itself when the workflow returns. */
        AUTO_ACK,
        /** The message carries an acknowledgment callback that the workflow settles. */
        CLIENT_ACK_BY_CALLBACK_HEADER
    }
}
