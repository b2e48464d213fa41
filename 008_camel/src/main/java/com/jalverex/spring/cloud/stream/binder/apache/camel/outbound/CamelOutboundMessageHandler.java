/*
 * Sends Spring messages into a Camel route and reports the outcome back to the sender.
 * handleMessage refuses to send until start has started the destination's Camel route and set
 * running. It then customizes the headers if a customizer bean exists, copies payload and headers
 * onto a Camel exchange, and sends it to the route's direct endpoint. In async mode the outcome is
 * handled in a completion callback after handleMessage returns; otherwise the send blocks and
 * failures are rethrown. A publish acknowledgment callback carried in the headers is acked or
 * nacked on either path unless a route processor claimed it, and failures also go to the error
 * channel when one is set.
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

    /**
     * Random per instance; it only tags log lines and exception messages so that handlers for
     * different bindings can be told apart.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Held by start and stop so that starting or stopping the route and changing the running flag
     * happen together; start can call stop while holding it because Java monitors are reentrant.
     */
    private final Object lifecycleLock = new Object();
    private final OutboundMessageHeaderCustomizer headerCustomizer;

    /**
     * Volatile so handleMessage can check it on any thread without taking lifecycleLock; it
     * becomes true only after startRoute succeeds and false only after stopRoute succeeds.
     */
    private volatile boolean running;

    public CamelOutboundMessageHandler(CamelProducerDestination producerDestination,
                                       ExtendedProducerProperties<CamelProducerProperties> producerProperties,
                                       MessageChannel errorChannel,
                                       CamelContext camelContext,
                                       ApplicationContext applicationContext,
                                       ProducerTemplate producerTemplate) {
        LOGGER.info("<MessageHandler ID: {}> Creating CamelOutboundMessageHandler with Destination '{}'",
                id,
                producerDestination.getName());
        this.producerDestination = producerDestination;
        this.producerProperties = producerProperties;
        this.errorChannel = errorChannel;
        this.camelContext = camelContext;
        this.producerTemplate = producerTemplate;
        // The customizer is looked up once here, so a bean registered in the context later is not
        // picked up.
        this.headerCustomizer = getOutboundMessageHeaderCustomizer(applicationContext);
    }
    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // This check sits outside the try, so the not-running exception is raised once and is not
        // wrapped again by the catch at the end of the method.
        if (!isRunning()) {
            throw handleException(String.format("<MessageHandler ID: %s> Cannot send message since message handler is not running" +
                            " or has been instructed to stop",
                    id));
        }
        LOGGER.debug("<MessageHandler ID: {}> received message: {}", id, StaticMessageHeaderAccessor.getId(message));
        String destinationName = producerDestination.getName();
        try {
            // A non-blank header value replaces the configured destination name, trimmed, so "
            // orders " becomes "orders"; a blank or missing value keeps the configured name.
            if (StringUtils.hasText(message.getHeaders().get("scst_targetDestination", String.class))) {
                LOGGER.debug(
                        "<MessageHandler ID: {}> Publishing to a dynamic destination based on header values '{}' and '{}' (if present)",
                        id,
                        "scst_targetDestination",
                        "solace_connector_scst_targetDestinationType");
                destinationName = Objects.requireNonNull(
                        message.getHeaders().get("scst_targetDestination", String.class)).trim();
            }
            // May be null; every ack and nack below is guarded by a null check, so messages
            // without a callback are still sent.
            final PublishAcknowledgmentCallback publishAckCallback = message.getHeaders()
                    .get("solace_connector_scst_publishAcknowledgmentCallback", PublishAcknowledgmentCallback.class);
            LOGGER.debug("<MessageHandler ID: {}> Sending message to destination [ {} ]", id, destinationName);
            final MessageHeaders outgoingHeaders = customizeHeaders(message.getHeaders());
            // Recorded after customization because the customizer may drop the callback header;
            // only a header that actually went out can later count as claimed by a route
            // processor.
            final boolean callbackHeaderSent = outgoingHeaders.containsKey("solace_connector_scst_publishAcknowledgmentCallback");
            // Async mode returns as soon as the exchange is handed to Camel; the outcome arrives
            // later in the whenComplete callback, possibly on another thread.
            if (producerProperties.getExtension().isAsync()) {
                // use asyncSend to make Camel reply based
                CompletableFuture<Exchange> future = producerTemplate.asyncSend(
                        producerDestination.getCamelRouteInfo().directEndpointUri(),
                        exchange -> populateExchange(exchange, ExchangePattern.InOut, message.getPayload(), outgoingHeaders));
                future
                    .whenComplete((resultExchange, throwable) -> {
                            // A failed route completes the future normally, with the failure on
                            // the result exchange.
                            final Throwable failure = throwable != null ? throwable : resultExchange.getException();
                            if (failure != null) {
                                if (publishAckCallback != null) {
                                    publishAckCallback.onPublishFailure(failure);
                                    LOGGER.debug("<MessageHandler ID: {}> Nacked, message publishing failed due to:{}", id, failure);
                                }
                                // The returned exception is not thrown here because handleMessage
                                // has already returned; the failure reaches the sender only
                                // through the nack and the error channel.
                                handleException("asynchronous publishing failed", failure);
                            } else {
                                if (publishAckCallback != null) {
                                    // When the route processor removed the callback header, it has
                                    // taken over acknowledgement, so no ack is sent from here.
                                    if (isCallbackClaimedByProcessor(callbackHeaderSent, resultExchange)) {
                                        LOGGER.debug("<MessageHandler ID: {}>: Acknowledgement deferred to route processor", id);
                                    } else {
                                        publishAckCallback.onPublishSuccess();
                                        LOGGER.debug("<MessageHandler ID: {}>: Acked", id);
                                    }
                                }
                            }
                    });
            } else {
                try {
                    // Blocking send with InOnly; Camel reports route failures on the returned
                    // exchange rather than by throwing, hence the check below.
                    Exchange resultExchange = producerTemplate.send(
                            producerDestination.getCamelRouteInfo().directEndpointUri(),
                            exchange -> populateExchange(exchange, ExchangePattern.InOnly, message.getPayload(), outgoingHeaders));
                    // Converting the exchange's exception into a CamelExecutionException sends it
                    // through the catch below, which nacks before rethrowing.
                    if (resultExchange.getException() != null) {
                        // wrap the exchange's exception so that it is rethrown as a CamelExecutionException
                        throw CamelExecutionException.wrapCamelExecutionException(
                                resultExchange,
                                resultExchange.getException());
                    }
                    if (publishAckCallback != null) {
                        if (isCallbackClaimedByProcessor(callbackHeaderSent, resultExchange)) {
                            LOGGER.debug("<MessageHandler ID: {}>: Acknowledgement deferred to route processor", id);
                        } else {
                            publishAckCallback.onPublishSuccess();
                        }
                    }
                } catch (CamelExecutionException exception) {
                    // Only CamelExecutionException is nacked here; other exception types go
                    // straight to the outer catch without a nack.
                    if (publishAckCallback != null) {
                        publishAckCallback.onPublishFailure(exception);
                    }
                    throw exception;
                }
            }
        } catch (Exception e) {
            // Every failure in the send path, including the rethrown CamelExecutionException, is
            // wrapped once more, published to the error channel and thrown to the caller.
            throw handleException(String.format("<MessageHandler ID: %s> Failed to send message", id), e);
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
                // The route is found by the destination's route id, and running becomes true only
                // if starting it did not throw.
                camelContext.getRouteController().startRoute(producerDestination.getCamelRouteInfo().routeId());
                running = true;
            } catch (Exception e) {
                RuntimeException e1 = new RuntimeException(
                        String.format("<MessageHandler ID: %s> Failed to start camel producer", id), e);
                try {
                    // Cleanup after a failed start; any exception from stop is attached as
                    // suppressed, so the start failure stays the primary cause.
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
        LOGGER.info("<MessageHandler ID: {}> Stopping camel producer to destination '{}'", id, producerDestination.getName());
        synchronized (lifecycleLock) {
            if (!isRunning()) {
                LOGGER.info("<MessageHandler ID: {}> Nothing to do as message handler is already stopped", id);
                return;
            }
            try {
                // If stopping throws, running stays true, so isRunning still reports the route as
                // active and a later stop call tries again.
                camelContext.getRouteController().stopRoute(producerDestination.getCamelRouteInfo().routeId());
                running = false;
            } catch (Exception e) {
                throw new RuntimeException(String.format("<MessageHandler ID: %s> Failed to stop camel producer", id), e);
            }
        }
        LOGGER.info("<MessageHandler ID: {}> Stopped camel producer to destination '{}'", id, producerDestination.getName());
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Used for failures that have no underlying cause, such as a send while the handler is
     * stopped.
     */
    private MessagingException handleException(String msg) {
        return handleException(msg, null);
    }

    /**
     * Publishes before returning, so the error channel sees the failure even on the async path,
     * where the returned exception is discarded; sync callers also throw it.
     */
    private MessagingException handleException(String msg, Throwable cause) {
        MessagingException messagingException = cause != null ?
                new MessagingException(msg, cause) :
                new MessagingException(msg);
        if (errorChannel != null) {
             LOGGER.debug("<MessageHandler ID: {}> Publishing error to the error channel: {}", id, messagingException.getMessage());
             errorChannel.send(new ErrorMessage(messagingException));
        }
        return messagingException;
    }

    private MessageHeaders customizeHeaders(MessageHeaders original) {
        // Null when the context had no single customizer bean; the headers then pass through
        // unchanged.
        if (headerCustomizer == null) {
            return original;
        }
        return headerCustomizer.customizeHeaders(original);
    }

    private static void populateExchange(final Exchange exchange,
                                         final ExchangePattern pattern,
                                         final Object payload,
                                         final MessageHeaders headers) {
        exchange.setPattern(pattern);
        exchange.getIn().setBody(payload);
        // Every header, including the acknowledgment callback object, is copied onto the in
        // message, which is what lets a route processor find and remove the callback.
        headers.forEach((k, v) -> exchange.getIn().setHeader(k, v));
    }

    // A route processor that removed the callback header has taken over acknowledgement
    private static boolean isCallbackClaimedByProcessor(boolean callbackHeaderSent, Exchange resultExchange) {
        // Example: a header that was sent and is missing from the result exchange gives true, and
        // the handler skips its ack; a header that was never sent gives false even though it is
        // missing, so the handler acks itself.
        return callbackHeaderSent && resultExchange.getIn().getHeader("solace_connector_scst_publishAcknowledgmentCallback") == null;
    }

    private static OutboundMessageHeaderCustomizer getOutboundMessageHeaderCustomizer(ApplicationContext applicationContext) {
        // With no context there is no customization.
        if (applicationContext == null) {
            return null;
        }
        try {
            // getBean throws a BeansException when there is no matching bean or more than one;
            // both cases fall back to null.
            return applicationContext.getBean(OutboundMessageHeaderCustomizer.class);
        } catch (BeansException e) {
            return null;
        }
    }

}
