/*
 * Handles error messages from an MQTT consumer. It logs the failed message's MQTT headers, may
 * republish the raw Paho message to a dead-letter topic, and always acknowledges last. The
 * consumer properties and one of the v3 or v5 inbound adapters must be set through the setters
 * before messages arrive. The v3 adapter takes precedence when both are set. Republishing uses the
 * adapter's own client, obtained through ReflectionUtil. Publish failures are logged and
 * swallowed, so the acknowledgement in the finally block runs and the consumed message is
 * discarded whether or not it reached the dead-letter topic.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.inbound.support;

import static com.jalverex.spring.cloud.stream.binder.mqtt.util.ReflectionUtil.getMqttV3Client;
import static com.jalverex.spring.cloud.stream.binder.mqtt.util.ReflectionUtil.getMqttV5Client;
import static java.util.stream.Collectors.toUnmodifiableSet;
import static org.springframework.integration.StaticMessageHeaderAccessor.getId;
import static org.springframework.integration.StaticMessageHeaderAccessor.getSourceData;

import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTConsumerProperties;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.acks.SimpleAcknowledgment;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.inbound.Mqttv5PahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.support.MqttHeaders;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;

public class MQTTRepublishingErrorMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MQTTRepublishingErrorMessageHandler.class);
    /**
     * Placeholders are filled in this order: the error message id, the failed message's Spring id,
     * then its MQTT id, topic, QoS, retained and duplicate headers.
     */
    private static final String FMT_STRING =
            "Processing error message {} <failed-message: Spring MsgId: {}, MQTT MsgId: {}, Topic: {}, QoS: {}, Retained: {}, Duplicate: {}>";
    private static final String NO_ACK =
            "Spring message %s does not contain an acknowledgment callback. Message cannot be acknowledged.";
    private static final String FAILED_PUBLISH =
            "Exception while republish failed message %s to DLT, consumed message will be ACKed and discarded.";

    /**
     * handleErrorMessage uses the v3 adapter whenever it is non-null and falls back to this one
     * otherwise.
     */
    private Mqttv5PahoMessageDrivenChannelAdapter mqttV5ChannelAdapter;
    private MqttPahoMessageDrivenChannelAdapter mqttV3ChannelAdapter;
    /**
     * Read on every error for the dead-letter switch and topic name, so it must be set before the
     * first message arrives.
     */
    private MQTTConsumerProperties mqttConsumerProperties;

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // Any non-ErrorMessage is rejected with IllegalArgumentException before anything is logged
        // or acknowledged.
        if (message instanceof ErrorMessage) {
            handleErrorMessage((ErrorMessage) message);
        } else {
            throw new IllegalArgumentException(String.format("Spring message %s: Expected an %s, but got a %s",
                    getId(message), ErrorMessage.class.getSimpleName(), message.getClass().getSimpleName()));
        }
    }

    private void handleErrorMessage(ErrorMessage errorMessage) {
        UUID errorMessageId = getId(errorMessage);
        Message<?> originalMessage = errorMessage.getOriginalMessage();
        if (originalMessage != null) {
            // Header lookups are wrapped in suppliers so they are evaluated only when INFO logging
            // is enabled.
            LOGGER.atInfo().setMessage(FMT_STRING)
                    .addArgument(errorMessageId)
                    .addArgument(() -> getId(originalMessage))
                    .addArgument(() -> originalMessage.getHeaders().get(MqttHeaders.ID))
                    .addArgument(() -> originalMessage.getHeaders().get(MqttHeaders.RECEIVED_TOPIC))
                    .addArgument(() -> originalMessage.getHeaders().get(MqttHeaders.RECEIVED_QOS))
                    .addArgument(() -> originalMessage.getHeaders().get(MqttHeaders.RECEIVED_RETAINED))
                    .addArgument(() -> originalMessage.getHeaders().get(MqttHeaders.DUPLICATE))
                    .log();
        } else {
            // With no original message there are no MQTT headers to log, no dead-letter publish,
            // and only the error message's own callback can be acknowledged.
            LOGGER.info("Processing error message {}", errorMessageId);
        }

        try {
            // Republishing needs both the dead-letter option enabled and an original message to
            // take the source data from.
            if (mqttConsumerProperties.isDltEnabled() && originalMessage != null) {
                // The source data is the raw Paho message as received, and it is published
                // unchanged with its own settings.
                Object sourceMsg = getSourceData(originalMessage);
                // A configured dead-letter name wins. When it is null, the name is "dlt/" plus the
                // received topic, so topic sensors/temp becomes dlt/sensors/temp.
                String dlQName = Objects.toString(
                        mqttConsumerProperties.getDltName(),
                        String.format("dlt/%s", originalMessage.getHeaders().get(MqttHeaders.RECEIVED_TOPIC)));
                // Without source data nothing is republished, but the finally block still
                // acknowledges.
                if (sourceMsg != null) {
                    if (mqttV3ChannelAdapter != null) {
                        IMqttAsyncClient v3Client = getMqttV3Client(mqttV3ChannelAdapter);
                        // If no client can be obtained from the adapter, the publish is skipped
                        // without logging.
                        if (v3Client != null) {
                            try {
                                // The cast expects the v3 adapter to have stored a v3 MqttMessage
                                // as source data.
                                v3Client.publish(dlQName, (MqttMessage) sourceMsg);
                            } catch (MqttException e) {
                                // Logged and not rethrown, so the message is still acknowledged
                                // and is lost from the consumer side.
                                LOGGER.error(String.format(FAILED_PUBLISH, errorMessageId), e);
                            }
                        }
                    } else {
                        // Reached whenever the v3 adapter is null.
                        org.eclipse.paho.mqttv5.client.IMqttAsyncClient v5Client = getMqttV5Client(mqttV5ChannelAdapter);
                        if (v5Client != null) {
                            try {
                                v5Client.publish(dlQName, (org.eclipse.paho.mqttv5.common.MqttMessage) sourceMsg);
                            } catch (org.eclipse.paho.mqttv5.common.MqttException e) {
                                LOGGER.error(String.format(FAILED_PUBLISH, errorMessageId), e);
                            }
                        }
                    }
                }
            }
        } finally {
            // Acknowledgement runs even when an unchecked exception escapes the republish step,
            // such as a failed cast.
            acknowledgeMessage(errorMessage);
        }
    }

    private void acknowledgeMessage(ErrorMessage errorMessage) {
        // Collects the acknowledgment headers of the error message and, if present, the original
        // message. Nulls are dropped and a callback shared by both collapses to one set entry, so
        // it is acknowledged once.
        Set<Object> acknowledgmentCallbacks = Stream.of(Stream.of(errorMessage), Stream.ofNullable(errorMessage.getOriginalMessage()))
                .flatMap(s -> s)
                .map(m -> m.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK))
                .filter(Objects::nonNull)
                .collect(toUnmodifiableSet());
        UUID errorMessageId = getId(errorMessage);
        // If neither message carries a callback, nothing can be acknowledged and the exception
        // leaves handleMessage after any republish attempt.
        if (acknowledgmentCallbacks.isEmpty()) {
            throw new IllegalArgumentException(String.format(NO_ACK, errorMessageId));
        }

        for (Object ackCallback : acknowledgmentCallbacks) {
            if (ackCallback instanceof AcknowledgmentCallback) {
                LOGGER.debug("Spring message {} contains an AcknowledgmentCallback.", errorMessageId);
                AcknowledgmentCallback acknowledgmentCallback = (AcknowledgmentCallback) ackCallback;
                // Accepts through AckUtils. For an MQTTAcknowledgementCallback that is already
                // acknowledged, this is a no-op.
                AckUtils.accept(acknowledgmentCallback);
            } else if (ackCallback instanceof SimpleAcknowledgment) {
                LOGGER.debug("Spring message {} contains a SimpleAcknowledgment.", errorMessageId);
                SimpleAcknowledgment simpleAcknowledgment = (SimpleAcknowledgment) ackCallback;
                simpleAcknowledgment.acknowledge();
            } else {
                // Callbacks processed earlier in the set's unspecified order stay acknowledged
                // when this throws.
                throw new IllegalArgumentException(String.format("Spring message %s: Expected an %s or %s, but got a %s",
                        getId(errorMessage),
                        AcknowledgmentCallback.class.getSimpleName(),
                        SimpleAcknowledgment.class.getSimpleName(),
                        ackCallback.getClass().getSimpleName()));
            }
        }
    }

    /**
     * None of the setters checks for null; the values are read only when an error message is
     * handled.
     */
    public void setMqttV5ChannelAdapter(Mqttv5PahoMessageDrivenChannelAdapter mqttV5ChannelAdapter) {
        this.mqttV5ChannelAdapter = mqttV5ChannelAdapter;
    }

    public void setMqttV3ChannelAdapter(MqttPahoMessageDrivenChannelAdapter mqttV3ChannelAdapter) {
        this.mqttV3ChannelAdapter = mqttV3ChannelAdapter;
    }

    public void setMqttConsumerProperties(MQTTConsumerProperties mqttConsumerProperties) {
        this.mqttConsumerProperties = mqttConsumerProperties;
    }
}
