/*
 * Adapts a SimpleAcknowledgment to the AcknowledgmentCallback interface and supports only ACCEPT.
 * The first accept forwards to the wrapped acknowledgment and marks this callback as acknowledged.
 * Once that has happened, later calls of any status return without effect. Before that, any other
 * status throws. Auto-ack starts enabled and can only be switched off.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.inbound.support;

import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.acks.SimpleAcknowledgment;

public class MQTTAcknowledgementCallback implements AcknowledgmentCallback {
    private final SimpleAcknowledgment acknowledgment;
    private boolean autoAckEnabled = true;
    /**
     * Set only after the wrapped acknowledge() returns, so a throwing acknowledgment leaves this
     * false.
     */
    private boolean acknowledged = false;

    public MQTTAcknowledgementCallback(SimpleAcknowledgment acknowledgment) {
        this.acknowledgment = acknowledgment;
    }

    @Override
    public void acknowledge(Status status) {
        if (this.acknowledged) {
            return;
        }
        if (status == Status.ACCEPT) {
            this.acknowledgment.acknowledge();
            this.acknowledged = true;
        } else {
            // REJECT or REQUEUE throws here, and acknowledged stays false.
            throw new UnsupportedOperationException(String.format("MQTT consumer doesn't support message %s", status));
        }
    }

    @Override
    public void acknowledge() {
        this.acknowledge(Status.ACCEPT);
    }

    @Override
    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    @Override
    public void noAutoAck() {
        // Nothing sets this back to true.
        this.autoAckEnabled = false;
    }

    @Override
    public boolean isAutoAck() {
        return this.autoAckEnabled;
    }
}
