/*
 * Builds an interceptor for camel consumer bindings whose workflow has transform disabled. The
 * interceptor copies seven known Camel file headers to scst_ names and derives scst_file_parent
 * from two of them. It then strips all twelve Camel headers listed in CAMEL_HEADERS and replaces
 * the payload with the result of LegacyTransformTypeMappingUtils.mapToSolace. Its order is
 * Integer.MAX_VALUE, the opposite end from the Integer.MIN_VALUE used by
 * SFtpConsumerBindingInterceptorFactory.
 */
package com.jalverex.connector.sftp.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.jcsmp.LegacyTransformTypeMappingUtils;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import java.util.Objects;
import java.util.Set;

import org.apache.camel.resume.Resumable;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.messaging.support.MessageHeaderAccessor;

/**
 * {@link ConsumerBindingMessageInterceptorFactory} that intercepts incoming messages of the Camel binder when the
 * legacy transform is enabled.
 */
public class LegacyTransformSFtpConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {

    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    /**
     * Twelve headers removed after mapping. Five of them (CamelFileAbsolute,
     * CamelMessageTimestamp, CamelFileInitialOffset, CamelFileName, CamelFileNameConsumed) have no
     * scst_ counterpart, so they are dropped outright. Set.of rejects duplicate entries at class
     * load.
     */
    private static final Set<String> CAMEL_HEADERS = Set.of(
            "CamelFileLastModified",
            "CamelFileLength",
            "CamelFileNameOnly",
            "CamelFileAbsolutePath",
            "CamelFileRelativePath",
            "CamelFileParent",
            "CamelOffset",
            "CamelFileAbsolute",
            "CamelMessageTimestamp",
            "CamelFileInitialOffset",
            "CamelFileName",
            "CamelFileNameConsumed"
    );

    public LegacyTransformSFtpConsumerBindingInterceptorFactory(
            ConnectorProperties connectorProperties,
            MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(
            String binderType,
            ConsumerProperties consumerProperties) {
        // Any other binder type gets no interceptor, signalled by null.
        if (!"camel".equals(binderType)) {
            return null;
        }

        // Decided per binding, so two camel bindings in different workflows can differ.
        if (!isLegacyTransformEnabled(consumerProperties.getBindingName())) {
            return null;
        }

        return new Interceptor();
    }

    @Override
    public int getOrder() {
        // Highest possible int; the shown SFtp consumer factory uses the lowest.
        return Integer.MAX_VALUE;
    }

    private boolean isLegacyTransformEnabled(String bindingName) {
        // The binding's workflow must have an entry in the workflows map, otherwise getTransform
        // is called on null.
        final String workflowId = topology.binding(bindingName).workflowId();
        final WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        // True exactly when the workflow's transform is not enabled.
        return !workflowProperties.getTransform().isEnabled();
    }

    private static class Interceptor implements ConsumerBindingMessageInterceptor {

        @Override
        public Message<?> after(Message<?> message) {
            // Changes go to this accessor, while the loop below reads the message's own headers,
            // so the map being iterated is never modified.
            final MessageHeaderAccessor headerAccessor = MessageHeaderAccessor.getMutableAccessor(message);
            // Mapping runs before the payload is replaced; the new message takes the accessor's
            // headers, which by then have the Camel keys stripped.
            mapHeaders(message.getHeaders(), headerAccessor);

            final Object newPayload = LegacyTransformTypeMappingUtils.mapToSolace(message.getPayload());
            return new GenericMessage<>(newPayload, headerAccessor.getMessageHeaders());
        }

        private void mapHeaders(MessageHeaders headers, MessageHeaderAccessor headerAccessor) {
            headers.forEach((key, value) -> {
                switch (key) {
                    // The value is copied unchanged; the Camel key stays until the removal pass
                    // below.
                    case "CamelFileLastModified" -> headerAccessor.setHeader("scst_file_last_modified", value);
                    case "CamelFileLength" -> headerAccessor.setHeader("scst_file_length", value);
                    case "CamelFileNameOnly" -> headerAccessor.setHeader("scst_file_name", value);
                    case "CamelFileAbsolutePath" -> headerAccessor.setHeader("scst_file_absolute_path", value);
                    case "CamelFileRelativePath" -> headerAccessor.setHeader("scst_file_relative_path", value);
                    // Built from the name and relative-path headers rather than this header's
                    // value; the typed get with String.class throws if either holds a non-String.
                    case "CamelFileParent" -> {
                        // Parent is the relative path with the file name stripped out
                        final String fileName = Objects.toString(headers.get("CamelFileNameOnly", String.class), "");
                        final String fileRelativePath = Objects.toString(headers.get("CamelFileRelativePath", String.class), "");
                        // Only the trailing name is removed, e.g. "x.txt.d/x.txt" minus "x.txt"
                        // gives "x.txt.d/". A missing name is treated as "", which leaves the path
                        // unchanged.
                        final String parent = StringUtils.removeEnd(fileRelativePath, fileName);

                        headerAccessor.setHeader("scst_file_parent", parent);
                    }
                    case "CamelOffset" -> {
                        // A non-Resumable value sets no offset header, and CamelOffset is still
                        // removed later. For example, a last offset value of 42 becomes the string
                        // "42".
                        if (value instanceof Resumable resumable) {
                            headerAccessor.setHeader("scst_event_offset", Objects.toString(resumable.getLastOffset().getValue()));
                        }
                    }
                }
            });

            // Runs after the loop so every mapping is done before the source keys disappear;
            // afterwards only the scst_ names remain for these headers.
            CAMEL_HEADERS.forEach(headerAccessor::removeHeader);
        }
    }
}
