/*
 * Wires a Camel consumer to Spring Integration. The constructor adds two routes on direct
 * endpoints, both left stopped: an error route that hands exceptions to
 * sendErrorMessageIfNecessary, and a handler route whose ConsumerProcessor maps each exchange to a
 * Spring message and sends it on. doStart starts those two routes and then the destination's own
 * route, and doStop stops them in reverse. While an exchange is processed, a thread-local holds
 * the error-message attributes that getErrorMessageAttributes returns, and outcomes reach Camel
 * through a CamelAcknowledgmentCallback built from the exchange and its AsyncCallback.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound;

import com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.acknowledge.CamelAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelConsumerDestination;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelErrorMessageStrategy;

import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.AsyncCallback;
import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.support.AsyncProcessorSupport;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.RequeueCurrentMessageException;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.context.OrderlyShutdownCapable;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

public class CamelInboundChannelAdapter extends MessageProducerSupport implements OrderlyShutdownCapable {
	/**
	 * Random per-instance id, used only to tag log lines and exception messages.
	 */
	private final String id = UUID.randomUUID().toString();
	private final CamelConsumerDestination consumerDestination;
	private final ExtendedConsumerProperties<CamelConsumerProperties> consumerProperties;
	private final CamelContext camelContext;
	private final List<String> routeIds;

	private static final Logger LOGGER = LoggerFactory.getLogger(CamelInboundChannelAdapter.class);
	/**
	 * Static, so every adapter instance shares it, but each thread has its own value;
	 * ConsumerProcessor fills it before mapping and removes it in its finally block, so it holds
	 * attributes only for the exchange the current thread is processing.
	 */
	private static final ThreadLocal<AttributeAccessor> errorMessageAttributesHolder = new ThreadLocal<>();

	public CamelInboundChannelAdapter(CamelConsumerDestination consumerDestination,
			ExtendedConsumerProperties<CamelConsumerProperties> consumerProperties,
			CamelContext camelContext) {
		this.consumerDestination = consumerDestination;
		this.consumerProperties = consumerProperties;
		this.camelContext = camelContext;

		// The handler route id is derived from the destination route id, so a destination route
		// "orders" gives "messageHandler:orders".
		String messageHandlerRouteId = "messageHandler:" + consumerDestination.getCamelRouteInfo().routeId();
		try {
			// Both routes use autoStartup(false), so nothing is consumed until doStart starts
			// them. The error route takes the exchange's exception, or failing that the
			// Exchange.EXCEPTION_CAUGHT property, and passes it on with a null message.
			camelContext.addRoutes(new RouteBuilder() {
				public void configure() throws Exception {
					// Create an error handler route
					from(consumerDestination.getCamelErrorRouteInfo().directEndpointUri())
							.routeId(consumerDestination.getCamelErrorRouteInfo().routeId())
							.autoStartup(false)
							.process(exchange -> sendErrorMessageIfNecessary(null, exchange.getException() != null
									? exchange.getException() : exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class)));

					// Create the handler route
					from(consumerDestination.getCamelRouteInfo().directEndpointUri())
							.routeId(messageHandlerRouteId)
							.autoStartup(false)
							.process(new ConsumerProcessor());
				}
			});

		} catch (Exception e) {
			// Any failure while adding the routes aborts construction, wrapped with the handler
			// route id.
			throw new RuntimeException(String.format("Failed to create camel route %s", messageHandlerRouteId), e);
		}

		// The order matters: the error and handler routes start before the destination route, so a
		// message from the destination always finds them running. doStop stops them in reverse.
		routeIds = List.of(consumerDestination.getCamelErrorRouteInfo().routeId(), messageHandlerRouteId,
				consumerDestination.getCamelRouteInfo().routeId());
	}

	public CamelConsumerDestination getConsumerDestination() {
		return consumerDestination;
	}

	public ExtendedConsumerProperties<CamelConsumerProperties> getConsumerProperties() {
		return consumerProperties;
	}

	public CamelContext getCamelContext() {
		return camelContext;
	}
	
	@Override
	protected void doStart() {
		LOGGER.info("Starting inbound adapter {}", id);

		if (isRunning()) {
			LOGGER.warn("Nothing to do. Inbound message channel adapter {} is already running", id);
			return;
		}

		try {
			// Starts the routes in list order: error route, handler route, then the destination
			// route.
			for (String routeId : routeIds) {
				LOGGER.trace("Starting route {}", routeId);
				camelContext.getRouteController().startRoute(routeId);
				camelContext.getRoute(routeId).setRouteController(camelContext.getRouteController());
			}
		} catch (Exception e) {
			// A failure on any route stops the routes in reverse order (stop() would do nothing, as
			// the adapter is not running yet), and the original cause is kept with any stop failure
			// attached to it as suppressed.
			var e1 = new RuntimeException(String.format("<MessageHandler ID: %s> Failed to start camel consumer", id), e);
			try {
				for (int i = routeIds.size() - 1; i >= 0; i--) {
					camelContext.getRouteController().stopRoute(routeIds.get(i));
				}
			} catch (Exception stopException) {
				e1.addSuppressed(stopException);
			}
			throw e1;
		}

		LOGGER.info("Started inbound adapter {}", id);
	}

	@Override
	protected void doStop() {
		if (!isRunning()) {
			return;
		}

		LOGGER.info("Stopping inbound adapter {}", id);

		try {
			// The iterator starts past the last element, so previous() walks the destination
			// route, then the handler route, then the error route.
			ListIterator<String> routeIdIterator = routeIds.listIterator(routeIds.size());
			while (routeIdIterator.hasPrevious()) {
				String routeId = routeIdIterator.previous();
				LOGGER.trace("Stopping route {}", routeId);
				camelContext.getRouteController().stopRoute(routeId);
			}
		} catch (Exception e) {
			// The first stopRoute that fails ends the loop and is rethrown, wrapped with the
			// adapter id.
			throw new RuntimeException(String.format("<MessageHandler ID: %s> Failed to stop camel consumer", id), e);
		}

		LOGGER.info("Stopped inbound adapter {}", id);
	}

	@Override
	public int beforeShutdown() {
		// Stops the adapter ahead of an orderly shutdown and returns 0, reporting no work still in
		// progress.
		stop();
		return 0;
	}

	@Override
	public int afterShutdown() {
		return 0;
	}

	@Override
	protected AttributeAccessor getErrorMessageAttributes(@Nullable Message<?> message) {
		// While an exchange is being processed on this thread, the prepared accessor wins, so
		// error messages carry the acknowledgment callback and the Camel message; otherwise the
		// superclass builds an accessor from the message.
		AttributeAccessor attributes = errorMessageAttributesHolder.get();
		return attributes == null ? super.getErrorMessageAttributes(message) : attributes;
	}

	/**
	 * Under Camel's AsyncProcessor contract, returning true from process means the exchange
	 * finished synchronously. Returning false means completion comes later through the
	 * AsyncCallback that the acknowledgment callback wraps.
	 */
	private class ConsumerProcessor extends AsyncProcessorSupport {
		private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerProcessor.class);

		@Override
		public boolean process(Exchange exchange, AsyncCallback asyncCallback) {
			// One callback per exchange; it goes into both the message header and the
			// error-message attributes, so consumers and the error path acknowledge the same
			// object.
			CamelAcknowledgmentCallback acknowledgmentCallback = new CamelAcknowledgmentCallback(exchange, asyncCallback);

			try {
				Message<?> message = mapOrHandleMappingFailure(exchange, acknowledgmentCallback);
				// Null means mapping failed and was already acknowledged or rejected, so the
				// exchange is reported as done.
				if (message == null) {
					return true;
				}

				// map sets this header to 0 when Camel sent none, so the first delivery counts as
				// 1; a Camel header "2" becomes 3.
				AtomicInteger deliveryAttempt = StaticMessageHeaderAccessor.getDeliveryAttempt(message);
				if (deliveryAttempt != null) {
					deliveryAttempt.incrementAndGet();
				}

				sendMessage(message);
				// autoAck accepts only if the callback is in auto mode and not yet acknowledged,
				// so a consumer that already acknowledged or took manual control decides the
				// outcome.
				AckUtils.autoAck(acknowledgmentCallback);
			} catch (Exception e) {
				try {
					// indexOfType searches the whole cause chain and matches subclasses, so a
					// RequeueCurrentMessageException wrapped in another exception still requeues.
					if (ExceptionUtils.indexOfType(e, RequeueCurrentMessageException.class) > -1) {
						LOGGER.debug("Exception thrown while processing message. Message will be requeued.", e);
						AckUtils.requeue(acknowledgmentCallback);
					} else {
						LOGGER.warn("Exception thrown while processing message. Message will be rejected.", e);
						AckUtils.reject(acknowledgmentCallback);
					}
				} catch (Throwable t) {
					t.addSuppressed(e);
					throw t;
				}
			} finally {
				// Clearing here keeps one exchange's attributes from leaking into the next
				// exchange handled by the same pooled thread.
				errorMessageAttributesHolder.remove();
			}

			// False when the message was sent but not yet acknowledged, for example under manual
			// acknowledgment, so Camel waits for the AsyncCallback.
			return acknowledgmentCallback.isAcknowledged();
		}

		private @Nullable Message<?> mapOrHandleMappingFailure(Exchange exchange, CamelAcknowledgmentCallback acknowledgmentCallback) {
			try {
                // Attributes are set before mapping so that a mapping failure's error message
                // still has the callback and the Camel message; after mapping, they are replaced
                // by an accessor built for the mapped message.
                setErrorMessageAttributes(acknowledgmentCallback, exchange.getMessage());
                Message<?> message = map(exchange.getMessage(), acknowledgmentCallback);
                setErrorMessageAttributes(message, exchange.getMessage());
                return message;
			} catch (RuntimeException e) {
				// True only when an error channel took the error message; the exchange is then
				// auto-acknowledged, otherwise it is rejected.
				boolean processedByErrorHandler = sendErrorMessageIfNecessary(null, e);
				if (processedByErrorHandler) {
					AckUtils.autoAck(acknowledgmentCallback);
				} else {
					LOGGER.warn("Failed to map a Apache Camel message to a Spring Message and no error channel was configured. Message will be rejected.", e);
					AckUtils.reject(acknowledgmentCallback);
				}

				return null;
			}
		}

		private Message<?> map(org.apache.camel.Message camelMessage, AcknowledgmentCallback acknowledgmentCallback) {
			Object payload = camelMessage.getBody();

			boolean isNullPayload = payload == null;
			if (isNullPayload) {
				// A Spring message payload can't be null, so an empty byte array stands in; the
				// header set below tells it apart from a genuinely empty body.
				payload = new byte[0];
			}

			// Order matters here: copied Camel headers come first, the acknowledgment callback
			// then overwrites any copied one, and setHeaderIfAbsent keeps a delivery attempt the
			// Camel message already carried.
			MessageBuilder<?> messageBuilder = MessageBuilder.withPayload(payload)
                    .copyHeaders(camelMessage.getHeaders())
                    .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, acknowledgmentCallback)
                    .setHeaderIfAbsent(IntegrationMessageHeaderAccessor.DELIVERY_ATTEMPT, new AtomicInteger(0));

			// A delivery attempt copied from the Camel headers may arrive as a String
			Object deliveryAttempt = messageBuilder.getHeaders().get(IntegrationMessageHeaderAccessor.DELIVERY_ATTEMPT);
			// For example, "4" becomes AtomicInteger 4; an unparsable string is logged and left as
			// it is.
			if (deliveryAttempt instanceof String) {
				try {
					messageBuilder.setHeader(IntegrationMessageHeaderAccessor.DELIVERY_ATTEMPT,
							new AtomicInteger(Integer.parseInt((String) deliveryAttempt)));
				} catch (NumberFormatException e) {
					LOGGER.warn("Failed to parse DELIVERY_ATTEMPT ignoring", e);
				}
			}

			if (isNullPayload) {
				LOGGER.debug("Null payload detected, setting Spring header {}", "camel_scst_nullPayload");
				messageBuilder.setHeader("camel_scst_nullPayload", true);
			}

			return messageBuilder.build();
		}

		private void setErrorMessageAttributes(AcknowledgmentCallback acknowledgmentCallback, org.apache.camel.Message camelMessage) {
			// Removing first makes getErrorMessageAttributes(null) fall through to the superclass
			// and build a new accessor, instead of returning the previous one.
			errorMessageAttributesHolder.remove();
			AttributeAccessor attributes = getErrorMessageAttributes(null);
			errorMessageAttributesHolder.set(attributes);
			attributes.setAttribute(CamelErrorMessageStrategy.ACKNOWLEDGMENT_CALLBACK_KEY, acknowledgmentCallback);
			attributes.setAttribute(CamelErrorMessageStrategy.SOURCE_MESSAGE_KEY, camelMessage);
		}

		/**
		 * No acknowledgment callback attribute is set here, because map already put the callback
		 * in the message's header.
		 */
		private void setErrorMessageAttributes(Message<?> message, org.apache.camel.Message camelMessage) {
			errorMessageAttributesHolder.remove();
			AttributeAccessor attributes = getErrorMessageAttributes(message);
			errorMessageAttributesHolder.set(attributes);
			attributes.setAttribute(CamelErrorMessageStrategy.SOURCE_MESSAGE_KEY, camelMessage);
		}
	}
}
