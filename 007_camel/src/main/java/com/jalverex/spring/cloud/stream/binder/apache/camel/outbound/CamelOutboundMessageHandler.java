/*
 * Publishes Spring messages into Camel by sending each one to the producer destination's direct
 * endpoint through a ProducerTemplate. The send is InOnly and blocking, or InOut with a future,
 * depending on the async extension property. A PublishAcknowledgmentCallback taken from the
 * headers is told of success or failure unless the route removed the callback header, and failures
 * also go to the error channel. Headers may first pass through an OutboundMessageHeaderCustomizer
 * bean, and start and stop toggle the destination route under a lock while handleMessage refuses
 * messages when not running.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.outbound;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelProducerDestination;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.Lifecycle;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.StringUtils;

public class CamelOutboundMessageHandler implements MessageHandler, Lifecycle {
    private static final Logger LOGGER = LoggerFactory.getLogger(CamelOutboundMessageHandler.class);
    private final CamelProducerDestination producerDestination;
    private final ExtendedProducerProperties<CamelProducerProperties> producerProperties;
    private final MessageChannel errorChannel;
    private final CamelContext camelContext;
    private final ProducerTemplate producerTemplate;
    private final String id = UUID.randomUUID().toString();
    /**
     * Guards start and stop so that the route's state and the running flag change together.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Volatile because handleMessage and isRunning read it without taking the lock.
     */
    private volatile boolean running;
    /**
     * Null when the application context yields no single bean of that type; headers are then sent
     * unchanged.
     */
    private final @Nullable OutboundMessageHeaderCustomizer headerCustomizer;

    public CamelOutboundMessageHandler(
            CamelProducerDestination producerDestination,
            ExtendedProducerProperties<CamelProducerProperties> producerProperties,
            MessageChannel errorChannel, CamelContext camelContext, ApplicationContext applicationContext,
            ProducerTemplate producerTemplate) {
        LOGGER.info("<MessageHandler ID: {}> Creating CamelOutboundMessageHandler with Destination '{}'", id, producerDestination.getName());
        this.producerDestination = producerDestination;
        this.producerProperties = producerProperties;
        this.errorChannel = errorChannel;
        this.camelContext = camelContext;
        this.producerTemplate = producerTemplate;
        this.headerCustomizer = getOutboundMessageHeaderCustomizer(applicationContext);
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // The error is both published to the error channel and thrown to the caller.
        if (!isRunning()) {
            throw handleException(String.format(
                    "<MessageHandler ID: %s> Cannot send message since message handler is not running or has been " +
                            "instructed to stop", id
            ));
        }

        LOGGER.debug("<MessageHandler ID: {}> received message: {}", id, StaticMessageHeaderAccessor.getId(message));

        try {
            // The resolved name feeds only the debug log; the send always targets the configured
            // direct endpoint, and the target-destination header travels into the exchange with
            // the other headers.
            String destinationName = resolveDestinationName(message);
            // Read from the original headers, so the callback is still used even if the customizer
            // drops the header.
            PublishAcknowledgmentCallback publishAckCallback = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback", PublishAcknowledgmentCallback.class);
            LOGGER.debug("<MessageHandler ID: {}> Sending message to destination [ {} ]", id, destinationName);

            // Prepare the headers for the message
            MessageHeaders outgoingHeaders = customizeHeaders(message.getHeaders());
            // Records whether the route will see the callback; a header missing from the result
            // counts as a takeover only when it was sent.
            boolean callbackHeaderSent = outgoingHeaders.containsKey("solace_connector_scst_publishAcknowledgmentCallback");

            if (producerProperties.getExtension().isAsync()) {
                sendAsync(message, outgoingHeaders, publishAckCallback, callbackHeaderSent);
            } else {
                sendSync(message, outgoingHeaders, publishAckCallback, callbackHeaderSent);
            }
        } catch (Exception e) {
            // Covers the CamelExecutionException rethrown by sendSync and any failure before
            // sending; it is published to the error channel and then thrown.
            throw handleException(String.format("<MessageHandler ID: %s> Failed to send message", id), e);
        }
    }

    private String resolveDestinationName(Message<?> message) {
        // A blank or whitespace-only header falls back to the configured destination; a value like
        // " orders " is trimmed to "orders".
        if (StringUtils.hasText(message.getHeaders().get("scst_targetDestination", String.class))) {
            LOGGER.debug("<MessageHandler ID: {}> Publishing to a dynamic destination based on header values '{}' and '{}' (if present)",
                    id, "scst_targetDestination", "solace_connector_scst_targetDestinationType");
            return Objects.requireNonNull(message.getHeaders().get("scst_targetDestination", String.class)).trim();
        } else {
            return producerDestination.getName(); // fall back to the configured destination
        }
    }

    private void sendAsync(Message<?> message, MessageHeaders outgoingHeaders,
                           @Nullable PublishAcknowledgmentCallback publishAckCallback, boolean callbackHeaderSent) {
        // The async path uses InOut and the sync path uses InOnly. The outcome is handled in
        // whenComplete on whatever thread completes the future, and any failure there goes only to
        // the callback and the error channel, never back to the caller. A failed route completes
        // the future normally, with the failure on the result exchange.
        CompletableFuture<Exchange> future = producerTemplate.asyncSend(producerDestination.getCamelRouteInfo().directEndpointUri(),
                exchange -> populateExchange(exchange, ExchangePattern.InOut, message.getPayload(), outgoingHeaders)
        );

        future.whenComplete((resultExchange, throwable) -> {
            // throwable is checked first because resultExchange can be null when the future
            // completed exceptionally.
            Throwable failure = throwable != null ? throwable : resultExchange.getException();
            if (failure != null) {
                if (publishAckCallback != null) {
                    publishAckCallback.onPublishFailure(failure);
                    LOGGER.debug("<MessageHandler ID: {}> Nacked, message publishing failed due to:{}", id, failure);
                }

                // The returned exception is discarded here; only its publication to the error
                // channel takes effect.
                handleException("asynchronous publishing failed", failure);
            } else {
                if (publishAckCallback != null) {
                    if (isCallbackClaimedByProcessor(callbackHeaderSent, resultExchange)) {
                        LOGGER.debug("<MessageHandler ID: {}>: Acknowledgement deferred to route processor", id);
                    } else {
                        publishAckCallback.onPublishSuccess();
                        LOGGER.debug("<MessageHandler ID: {}>: Acked", id);
                    }
                }
            }
        });
    }

    private void sendSync(Message<?> message, MessageHeaders outgoingHeaders,
                          @Nullable PublishAcknowledgmentCallback publishAckCallback, boolean callbackHeaderSent) {
        try {
            Exchange resultExchange = producerTemplate.send(producerDestination.getCamelRouteInfo().directEndpointUri(),
                    exchange -> populateExchange(exchange, ExchangePattern.InOnly, message.getPayload(), outgoingHeaders)
            );

            // ProducerTemplate.send reports route failures on the returned exchange instead of
            // throwing, so the failure is rethrown to reach the failure callback below.
            if (resultExchange.getException() != null) {
                throw CamelExecutionException.wrapCamelExecutionException(resultExchange, resultExchange.getException());
            }

            if (publishAckCallback != null) {
                if (isCallbackClaimedByProcessor(callbackHeaderSent, resultExchange)) {
                    LOGGER.debug("<MessageHandler ID: {}>: Acknowledgement deferred to route processor", id);
                } else {
                    publishAckCallback.onPublishSuccess();
                }
            }
        } catch (CamelExecutionException e) {
            if (publishAckCallback != null) {
                publishAckCallback.onPublishFailure(e);
            }

            // Rethrown so that handleMessage also publishes it to the error channel and throws it
            // to the caller.
            throw e;
        }
    }

    @Override
    public void start() {
        LOGGER.info("<MessageHandler ID: {}> Starting camel producer...", id);

        synchronized (lifecycleLock) {
            if (isRunning()) {
                LOGGER.info("<MessageHandler ID: {}> Nothing to do, message handler is already running", id);
                return;
            }

            try {
                // Only the destination route is started, and running turns true only after it
                // starts successfully.
                camelContext.getRouteController().startRoute(producerDestination.getCamelRouteInfo().routeId());
                running = true;
            } catch (Exception e) {
                var e1 = new RuntimeException(String.format("<MessageHandler ID: %s> Failed to start camel producer", id), e);
                try {
                    // stop() re-enters the same monitor, which Java allows; any failure from it is
                    // kept as suppressed.
                    stop();
                } catch (Exception stopException) {
                    e1.addSuppressed(stopException);
                }
                throw e1;
            }
        }

        LOGGER.info("<MessageHandler ID: {}> Started camel producer", id);
    }

    @Override
    public void stop() {
        LOGGER.info("<MessageHandler ID: {}> Stopping camel producer to destination '{}'", id,
                producerDestination.getName());

        synchronized (lifecycleLock) {
            if (!isRunning()) {
                LOGGER.info("<MessageHandler ID: {}> Nothing to do as message handler is already stopped", id);
                return;
            }

            try {
                camelContext.getRouteController().stopRoute(producerDestination.getCamelRouteInfo().routeId());
                // If stopRoute throws, running stays true.
                running = false;
            } catch (Exception e) {
                throw new RuntimeException(String.format("<MessageHandler ID: %s> Failed to stop camel producer", id), e);
            }
        }

        LOGGER.info("<MessageHandler ID: {}> Stopped camel producer to destination '{}'", id,
                producerDestination.getName());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private MessagingException handleException(String msg) {
        return handleException(msg, null);
    }

    private MessagingException handleException(String msg, @Nullable Throwable cause) {
        MessagingException messagingException = cause != null ? new MessagingException(msg, cause) : new MessagingException(msg);

        // The error message is sent on the calling thread, which for async sends is the thread
        // that completes the future.
        if (errorChannel != null) {
            LOGGER.debug("<MessageHandler ID: {}> Publishing error to the error channel: {}", id, messagingException.getMessage());
            errorChannel.send(new ErrorMessage(messagingException));
        }

        return messagingException;
    }

    private MessageHeaders customizeHeaders(MessageHeaders original) {
        if (headerCustomizer == null) {
            return original;
        }

        return headerCustomizer.customizeHeaders(original);
    }

    private static void populateExchange(Exchange exchange, ExchangePattern pattern, Object payload, MessageHeaders headers) {
        // InOut for async sends and InOnly for sync ones; the pattern tells Camel whether a reply
        // is expected.
        exchange.setPattern(pattern);
        exchange.getIn().setBody(payload);
        // Every header is copied onto the in-message, including the Spring id, the timestamp and
        // the callback.
        headers.forEach((k, v) -> exchange.getIn().setHeader(k, v));
    }

    // A route processor takes over acknowledgement by removing the callback header it was sent
    private static boolean isCallbackClaimedByProcessor(boolean callbackHeaderSent, Exchange resultExchange) {
        // Sent and still present on the result gives false, so the handler acks; sent and removed
        // gives true, so acknowledgement is deferred; never sent gives false.
        return callbackHeaderSent && resultExchange.getIn().getHeader("solace_connector_scst_publishAcknowledgmentCallback") == null;
    }

    private static @Nullable OutboundMessageHeaderCustomizer getOutboundMessageHeaderCustomizer(ApplicationContext applicationContext) {
        try {
            // getBean(Class) throws a BeansException both when no bean exists and when several
            // match, so either case yields no customizer.
            return applicationContext.getBean(OutboundMessageHeaderCustomizer.class);
        } catch (BeansException e) {
            return null;
        }
    }
}
