/*
 * For Solace consumer bindings whose workflow has transform turned off, rebuilds each received
 * message with the same payload and with its non-string headers replaced by their toString text.
 * createIfNecessary applies the same two checks as the MQTT factory, binder type and workflow
 * transform flag, and returns a stateless Interceptor. The id and timestamp headers, string values
 * and keys in SKIP_HEADER_CONVERSION are left as they are.
 */
package com.jalverex.connector.mqtt.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * On the legacy transform path, stringifies the non-string headers of messages received by the Solace consumer binding.
 */
public class LegacyTransformSolaceConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {

    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    /**
     * Header keys that keep their original object values instead of being converted to text.
     */
    public static final Set<String> SKIP_HEADER_CONVERSION = Set.of("acknowledgmentCallback",
            "solace_connector_scst_publishAcknowledgmentCallback");

    public LegacyTransformSolaceConsumerBindingInterceptorFactory(ConnectorProperties connectorProperties, MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties) {
        // Returning null means this binding gets no interceptor from this factory.
        if (!"solace".equals(binderType)) {
            // Not Solace
            return null;
        }
        if (!isLegacyTransformEnabled(consumerProperties.getBindingName())) {
            // Not legacy transform path
            return null;
        }
        return new Interceptor();
    }

    @Override
    public int getOrder() {
        // Should be last
        return Integer.MAX_VALUE;
    }

    /**
     * The workflow id must be present in the workflows map; otherwise get returns null and the
     * next line throws a NullPointerException.
     */
    private boolean isLegacyTransformEnabled(String bindingName) {
        String workflowId = topology.binding(bindingName).workflowId();
        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        return !workflowProperties.getTransform().isEnabled();
    }

    private static class Interceptor implements ConsumerBindingMessageInterceptor {

        @Override
        public Message<?> after(Message<?> message) {
            // The payload is passed through unchanged; only the headers are rebuilt.
            return new GenericMessage<>(message.getPayload(), mapHeaders(message.getHeaders()));
        }

        private MessageHeaders mapHeaders(MessageHeaders headers) {
            MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.fromMessageHeaders(headers);
            // The loop reads the original MessageHeaders while writing through the accessor, so
            // the changes made by setHeader never affect the iteration.
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // The accessor treats id and timestamp as read-only, so setting them would throw
                // an IllegalArgumentException.
                if ("id".equals(header.getKey()) || "timestamp".equals(header.getKey())) {
                    continue;
                }
                // Every header that reaches the next line becomes text, for example Integer 3
                // becomes "3" and Boolean true becomes "true".
                if (header.getValue() instanceof String
                        || SKIP_HEADER_CONVERSION.contains(header.getKey())) {
                    // No need to muck with strings, or these non-string headers we want to keep intact
                    continue;
                }

                // Take any non-standard headers, and alter them to be stringified
                headerAccessor.setHeader(header.getKey(), header.getValue().toString());
            }
            // Returns the accessor's headers, which then make up the new GenericMessage.
            return headerAccessor.getMessageHeaders();
        }
    }
}
