/*
 * For solace consumer bindings whose workflow has transform disabled, supplies an interceptor that
 * rebuilds each message. The payload and headers stay the same, but the result is a plain
 * GenericMessage. Apart from matching on the "solace" binder type, the workflow lookup and the
 * Integer.MAX_VALUE order are the same as in the legacy SFtp factory.
 */
package com.jalverex.connector.sftp.customizer;

import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;

/**
 * Intercepts messages consumed by Solace consumer bindings when the legacy transform is enabled and
 * rebuilds them as plain messages with the same payload and headers.
 */
public class LegacyTransformSolaceConsumerBindingInterceptorFactory implements ConsumerBindingMessageInterceptorFactory {

    private final ConnectorProperties connectorProperties;
    private final MicroIntegrationTopology topology;

    public LegacyTransformSolaceConsumerBindingInterceptorFactory(
            ConnectorProperties connectorProperties,
            MicroIntegrationTopology topology) {
        this.connectorProperties = connectorProperties;
        this.topology = topology;
    }

    @Override
    public @Nullable ConsumerBindingMessageInterceptor createIfNecessary(
            String binderType,
            ConsumerProperties consumerProperties) {
        // Non-solace binders get null, meaning no interceptor.
        if (!"solace".equals(binderType)) {
            return null;
        }

        // Requires the binding's workflow to be present in the workflows map, since its transform
        // settings are read.
        if (!isLegacyTransformEnabled(consumerProperties.getBindingName())) {
            return null;
        }

        return new Interceptor();
    }

    @Override
    public int getOrder() {
        // Highest possible order value, the same as the legacy SFtp factory.
        return Integer.MAX_VALUE;
    }

    private boolean isLegacyTransformEnabled(String bindingName) {
        final String workflowId = topology.binding(bindingName).workflowId();
        final WorkflowProperties workflowProperties = connectorProperties.getWorkflows().get(workflowId);
        // True only when the workflow's transform is disabled.
        return !workflowProperties.getTransform().isEnabled();
    }

    private static class Interceptor implements ConsumerBindingMessageInterceptor {

        @Override
        public Message<?> after(Message<?> message) {
            // Building from a header map gives MessageHeaders a fresh id and timestamp, and the
            // result is a GenericMessage whatever class the incoming message had.
            return new GenericMessage<>(message.getPayload(), message.getHeaders());
        }
    }
}
