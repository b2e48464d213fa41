package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.acknowledge;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.camel.AsyncCallback;
import org.apache.camel.Exchange;
import org.springframework.cloud.stream.binder.RequeueCurrentMessageException;
import org.springframework.integration.acks.AcknowledgmentCallback;

/**
 * Settles one Camel exchange: ACCEPT completes it, REJECT and REQUEUE complete it with an
 * exception, which rolls the exchange back. Only the first acknowledgment counts.
 */
public class CamelAcknowledgmentCallback implements AcknowledgmentCallback {

    private final Exchange exchange;
    private final AsyncCallback callback;
    /**
     * The thread running the Camel processor that built this callback.
     */
    private final Thread creatingThread = Thread.currentThread();
    private final AtomicBoolean acknowledged = new AtomicBoolean();
    /**
     * True until noAutoAck(); volatile because another thread may read it.
     */
    private volatile boolean autoAck = true;

    public CamelAcknowledgmentCallback(Exchange exchange, AsyncCallback callback) {
        this.exchange = exchange;
        this.callback = callback;
    }

    @Override
    public void acknowledge(Status status) {
        // Repeated or concurrent calls do nothing, so callback.done runs only once.
        if (!acknowledged.compareAndSet(false, true)) {
            return;
        }
        switch (status) {
            case REJECT -> exchange.setException(new IllegalStateException("Message rejected"));
            case REQUEUE -> exchange.setException(new RequeueCurrentMessageException("Message requeued"));
            // ACCEPT, and any other status, completes the exchange without an exception.
            default -> { }
        }
        // Done synchronously only while the processor that created this callback is still running
        callback.done(Thread.currentThread() == creatingThread);
    }

    @Override
    public boolean isAcknowledged() {
        return acknowledged.get();
    }

    @Override
    public void noAutoAck() {
        autoAck = false;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }
}
