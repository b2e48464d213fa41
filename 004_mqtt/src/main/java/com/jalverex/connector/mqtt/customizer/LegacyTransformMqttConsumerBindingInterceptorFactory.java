/*
 * For MQTT consumer bindings whose workflow has transform turned off, reshapes each received
 * message for the legacy path. createIfNecessary checks the binder type and the workflow's
 * transform flag, then returns an Interceptor that shares the JSON mapper the constructor fetched
 * once. The interceptor's after method first rewrites headers and then maps the payload through
 * LegacyTransformTypeMappingUtils.mapToSolace. Header rewriting keeps the seven forwarded solace_
 * headers, converting them to their expected Java types, and removes every other key in
 * ALL_SOLACE_HEADER_KEYS. Messages whose mqtt_version header is "v3" keep all their headers, but
 * their payload is still mapped.
 */
package com.jalverex.connector.mqtt.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.jcsmp.LegacyTransformTypeMappingUtils;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.util.MimeTypeUtils;

import tools.jackson.databind.ObjectMapper;

public class LegacyTransformMqttConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {

    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;
    /**
     * Fetched once for the JSON mime type and shared by every Interceptor this factory creates.
     */
    private final ObjectMapper headerObjectMapper;
    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTransformMqttConsumerBindingInterceptorFactory.class);
    // All Solace headers
    private static final Set<String> ALL_SOLACE_HEADER_KEYS = Set.of("solace_applicationMessageId",
            "solace_applicationMessageType",
            "solace_correlationId",
            "solace_deliveryCount",
            "solace_destination",
            "solace_discardIndication",
            "solace_dmqEligible",
            "solace_expiration",
            "solace_httpContentEncoding",
            "solace_httpContentType",
            "solace_isReply",
            "solace_priority",
            "solace_receiveTimestamp",
            "solace_redelivered",
            "solace_replicationGroupMessageId",
            "solace_replyTo",
            "solace_senderId",
            "solace_senderTimestamp",
            "solace_sequenceNumber",
            "solace_timeToLive",
            "solace_userData");

    /**
     * Forwarded keys and the types their values must end up as; a key in ALL_SOLACE_HEADER_KEYS
     * but not in this map is removed, and headers outside both sets are never touched.
     */
    private static final Map<String, Class<?>> FORWARDED_SOLACE_PROPERTY_TYPES = Map.of(
            "solace_applicationMessageId", String.class,
            "solace_applicationMessageType", String.class,
            "solace_correlationId", String.class,
            "solace_httpContentEncoding", String.class,
            "solace_dmqEligible", Boolean.class,
            "solace_expiration", Long.class,
            "solace_priority", Integer.class
    );

    public LegacyTransformMqttConsumerBindingInterceptorFactory(ConnectorProperties connectorProperties, MicroIntegrationTopology topology, MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
        this.headerObjectMapper = mimeTypeObjectMapperRegistry.getSourceObjectMapper(MimeTypeUtils.APPLICATION_JSON);
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties) {
        if (!"mqtt".equals(binderType)) {
            // Not mqtt
            return null;
        }
        // isLegacyTransformEnabled returns true when the workflow's transform is disabled, so only
        // those bindings get an interceptor.
        if (!isLegacyTransformEnabled(consumerProperties.getBindingName())) {
            // Not legacy transform path
            return null;
        }
        return new Interceptor(headerObjectMapper);
    }

    @Override
    public int getOrder() {
        // Should be last
        return Integer.MAX_VALUE;
    }

    private boolean isLegacyTransformEnabled(String bindingName) {
        // The workflow id must have an entry in the workflows map; otherwise get returns null and
        // the following line throws a NullPointerException.
        String workflowId = topology.binding(bindingName).workflowId();
        WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        return !workflowProperties.getTransform().isEnabled();
    }

    private static class Interceptor implements ConsumerBindingMessageInterceptor {

        private final ObjectMapper headerObjectMapper;

        private Interceptor(ObjectMapper headerObjectMapper) {
            this.headerObjectMapper = headerObjectMapper;
        }

        @Override
        public Message<?> after(Message<?> message) {
            // Headers are edited through an accessor, and its result is attached to a new
            // GenericMessage rather than to the incoming message.
            MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.fromMessageHeaders(message.getHeaders());
            mapHeaders(headerAccessor);

            // Runs after header mapping and regardless of it, so v3 messages still have their
            // payload mapped.
            Object newPayload = LegacyTransformTypeMappingUtils.mapToSolace(message.getPayload());

            return new GenericMessage<>(newPayload, headerAccessor.getMessageHeaders());
        }

        private void mapHeaders(MessageHeaderAccessor headerAccessor) {
            // Any mqtt_version other than "v3", including a missing header, goes through header
            // mapping.
            if ("v3".equals(headerAccessor.getHeader("mqtt_version"))) {
                // We only want to terminate/alter the v5 stack messages
                return;
            }

            // Only the fixed Solace keys are checked, so the loop makes at most 21 lookups
            // whatever the message carries.
            for (String headerKey : ALL_SOLACE_HEADER_KEYS) {
                Object value = headerAccessor.getHeader(headerKey);
                if (value == null) {
                    // No header present, continue
                    continue;
                }

                // Example: a solace_senderId header is removed, while a solace_priority header is
                // kept and possibly converted below.
                if (FORWARDED_SOLACE_PROPERTY_TYPES.containsKey(headerKey)) {
                    Class<?> headerType = FORWARDED_SOLACE_PROPERTY_TYPES.get(headerKey);
                    // A value that already has the expected type stays unchanged, for example
                    // solace_priority holding Integer 4.
                    if (headerType.isInstance(value)) {
                        // Header present and of desired type, continue
                        continue;
                    }

                    // Only Long, Integer and Boolean targets are parsed here, because a String
                    // value for a String-typed key has already matched above. For example, "4" for
                    // solace_priority becomes Integer 4. A non-numeric string makes parseLong or
                    // parseInt throw, and that exception is not caught here. parseBoolean returns
                    // false for any text other than "true", ignoring case.
                    if (value instanceof String) {
                        if (Long.class.isAssignableFrom(headerType)) {
                            headerAccessor.setHeader(headerKey, Long.parseLong(value.toString()));
                        } else if (Integer.class.isAssignableFrom(headerType)) {
                            headerAccessor.setHeader(headerKey, Integer.parseInt(value.toString()));
                        } else if (Boolean.class.isAssignableFrom(headerType)) {
                            headerAccessor.setHeader(headerKey, Boolean.parseBoolean(value.toString()));
                        }
                    } else if (value instanceof byte[] valueBytes) {
                        try {
                            // Assume its JSON since that's the hardcoded type of headerObjectMapper
                            Object convertedValue = headerObjectMapper.readValue(valueBytes, headerType);
                            headerAccessor.setHeader(headerKey, convertedValue);
                        } catch (Exception ex) {
                            LOGGER.error("Could not decode header: {}", headerKey, ex);
                        }
                    }
                } else {
                    // Not a header we care to forward, remove it
                    headerAccessor.removeHeader(headerKey);
                }
            }
        }
    }
}
