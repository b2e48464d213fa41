package com.jalverex.connector.core.io.provider;

/**
 * What one producer binding supports: when a publish counts as done, and which payload types pass
 * unchanged.
 */
public interface ProducerBindingCapabilities {

    String getBindingName();

    ProducerAckMode getAcknowledgmentMode();

    /**
     * Payload types the binding accepts; by default every payload passes unchanged.
     */
    default PayloadDataTypePolicy payloadDataTypePolicy() {
        return PayloadDataTypePolicy.keepAll();
    }

    enum ProducerAckMode {
        /** A publish is done when the send returns. */
        SYNC,
        /** The binder reports the outcome later through the publish acknowledgment callback header. */
        ASYNC_BY_CALLBACK_HEADER
    }
}
