/*
 * Joins workflows to their bindings in two steps. After singletons exist, it checks that each
 * configured workflow id has both bindings listed and runs every ConfigurationValidation bean. At
 * lifecycle start it assembles one Workflow record per id, subscribes its handle method to the
 * input channel and remembers the subscription so stop can undo it. Assembly resolves each
 * binding's binder type, builds the binding properties (extended ones when the binder supports
 * them), collects the matching interceptors and capabilities, and captures the output channel. On
 * each message the inbound message is accepted right after the send for synchronous producers, or
 * later by the linked publish callback for asynchronous ones.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConfigurationValidation.BindingInfo;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities.ConsumerAckMode;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities.ProducerAckMode;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BinderProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.SmartLifecycle;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.StringUtils;

/**
 * Joins each workflow's consumer binding {@code input-<id>} to its producer binding
 * {@code output-<id>}: every consumed message passes the consumer interceptors, the producer
 * interceptors and the producer's payload policy, and is then sent to the producer binding, with
 * acknowledgments joined as the capabilities factories declare.
 */
public class WorkflowBridge implements SmartInitializingSingleton, SmartLifecycle {

    /**
     * Public so producer binders can find the PublishAcknowledgmentCallback under this name on
     * outgoing messages.
     */
    public static final String PUBLISH_ACKNOWLEDGMENT_CALLBACK_HEADER = "solace_connector_scst_publishAcknowledgmentCallback";
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowBridge.class);

    private final ConnectorProperties connectorProperties;
    private final BindingServiceProperties bindingServiceProperties;
    private final BinderFactory binderFactory;
    private final com.fasterxml.jackson.databind.ObjectMapper payloadJsonMapper;
    private final ListableBeanFactory beanFactory;
    /**
     * Maps each input channel to the handler subscribed on it, in workflow order; it is filled
     * only in start and emptied only in stop.
     */
    private final Map<SubscribableChannel, MessageHandler> subscriptions = new LinkedHashMap<>();
    /**
     * Volatile so a read from another thread sees the latest start or stop.
     */
    private volatile boolean running;

    public WorkflowBridge(ConnectorProperties connectorProperties, BindingServiceProperties bindingServiceProperties,
                          BinderFactory binderFactory, MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
                          ListableBeanFactory beanFactory) {
        this.connectorProperties = connectorProperties;
        this.bindingServiceProperties = bindingServiceProperties;
        this.binderFactory = binderFactory;
        // Taken once and shared by every workflow for writing map and collection payloads as JSON.
        this.payloadJsonMapper = mimeTypeObjectMapperRegistry.getTargetObjectMapper(MimeTypeUtils.APPLICATION_JSON);
        this.beanFactory = beanFactory;
    }

    /**
     * Checks every workflow's bindings and runs every validation once per workflow, before any
     * binding starts; an exception stops startup.
     */
    @Override
    public void afterSingletonsInstantiated() {
        // The bindings lists are semicolon-separated, for example "input-a;input-b" gives input-a
        // and input-b. A null property gives an empty list, and then every workflow fails the
        // check below.
        List<String> inputBindings = List.of(StringUtils.tokenizeToStringArray(bindingServiceProperties.getInputBindings(), ";"));
        List<String> outputBindings = List.of(StringUtils.tokenizeToStringArray(bindingServiceProperties.getOutputBindings(), ";"));
        // Workflows are checked in the map's iteration order; the first failure aborts startup and
        // later workflows are not checked.
        connectorProperties.getWorkflows().forEach((id, workflow) -> {
            // Ids map to binding names by prefix: workflow a needs input-a and output-a.
            if (!inputBindings.contains("input-" + id) || !outputBindings.contains("output-" + id)) {
                throw new IllegalStateException("Workflow " + id + " needs input-" + id + " in spring.cloud.stream.input-bindings and output-" + id + " in spring.cloud.stream.output-bindings");
            }
            // Validations take lists, but each workflow has exactly one consumer and one producer
            // binding. binderType throws here if a binding names no binder and there is no
            // default.
            List<BindingInfo> consumers = List.of(new BindingInfo("input-" + id, binderType("input-" + id)));
            List<BindingInfo> producers = List.of(new BindingInfo("output-" + id, binderType("output-" + id)));
            // orderedStream sorts by Ordered or @Order, so validations run in that order; with no
            // validation beans, only the binding check above applies.
            beanFactory.getBeanProvider(ConfigurationValidation.class).orderedStream()
                    .forEach(validation -> validation.validate(consumers, workflow, producers));
        });
    }

    /**
     * Runs after the output bindings are bound and before the input bindings start, so no
     * message arrives before its workflow is joined.
     */
    @Override
    public int getPhase() {
        return 0;
    }

    @Override
    public void start() {
        // Workflows are assembled and subscribed one at a time. If one throws, the earlier ones
        // stay subscribed and recorded, and running stays false.
        for (String id : connectorProperties.getWorkflows().keySet()) {
            Workflow workflow = assemble("input-" + id, "output-" + id);
            // A binding's channel is the bean named after the binding.
            SubscribableChannel input = beanFactory.getBean("input-" + id, SubscribableChannel.class);
            // This instance is kept because unsubscribe must get the same handler; a new method
            // reference would be a different object.
            MessageHandler handler = workflow::handle;
            input.subscribe(handler);
            subscriptions.put(input, handler);
            LOGGER.info("Workflow {} joins {} to {}", id, "input-" + id, "output-" + id);
        }
        // Set only after every workflow is subscribed.
        running = true;
    }

    @Override
    public void stop() {
        // Each handler leaves its own channel. Clearing the map means a later start assembles
        // every workflow again from scratch.
        subscriptions.forEach(SubscribableChannel::unsubscribe);
        subscriptions.clear();
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Resolves everything a workflow needs once, so handle only reads the captured record.
     */
    private Workflow assemble(String inputBinding, String outputBinding) {
        String inType = binderType(inputBinding);
        String outType = binderType(outputBinding);
        // Built as the binding service builds them, so factories see the binder's extended properties.
        ConsumerProperties consumerProperties = withBinderExtension(inputBinding, bindingServiceProperties.getConsumerProperties(inputBinding),
                binder -> new ExtendedConsumerProperties<>(binder.getExtendedConsumerProperties(inputBinding)));
        // Set on the final object, after any copy into the extended type, so factories can read
        // the binding name.
        consumerProperties.populateBindingName(inputBinding);
        ProducerProperties producerProperties = withBinderExtension(outputBinding, bindingServiceProperties.getProducerProperties(outputBinding),
                binder -> new ExtendedProducerProperties<>(binder.getExtendedProducerProperties(outputBinding)));
        producerProperties.populateBindingName(outputBinding);

        // Each factory decides by binder type and properties. A null result means it does not
        // apply and is dropped; the rest keep the factories' order.
        List<ConsumerBindingMessageInterceptor> consumerInterceptors = beanFactory.getBeanProvider(ConsumerBindingMessageInterceptorFactory.class)
                .orderedStream().map(factory -> factory.createIfNecessary(inType, consumerProperties)).filter(Objects::nonNull).toList();
        List<ProducerBindingMessageInterceptor> producerInterceptors = beanFactory.getBeanProvider(ProducerBindingMessageInterceptorFactory.class)
                .orderedStream().map(factory -> factory.createIfNecessary(outType, producerProperties)).filter(Objects::nonNull).toList();

        // Binder types without a factory (the broker binder) count as AUTO_ACK consumers and SYNC
        // producers that take every payload.
        ConsumerAckMode consumerAckMode = beanFactory.getBeanProvider(ConsumerBindingCapabilitiesFactory.class).orderedStream()
                .filter(factory -> inType.equals(factory.getBinderType())).findFirst()
                .map(factory -> factory.create(consumerProperties).getAcknowledgmentMode()).orElse(ConsumerAckMode.AUTO_ACK);
        // As for the consumer mode above, only the first factory whose binder type equals this
        // binding's type is used; others for the same type are ignored.
        ProducerBindingCapabilities producerCapabilities = beanFactory.getBeanProvider(ProducerBindingCapabilitiesFactory.class).orderedStream()
                .filter(factory -> outType.equals(factory.getBinderType())).findFirst()
                .map(factory -> factory.create(producerProperties)).orElse(null);
        // Example: with no producer factory the mode is SYNC, so handle accepts the inbound
        // message right after send returns.
        ProducerAckMode producerAckMode = producerCapabilities == null ? ProducerAckMode.SYNC : producerCapabilities.getAcknowledgmentMode();
        // keepAll passes every payload through unchanged.
        PayloadDataTypePolicy policy = producerCapabilities == null ? PayloadDataTypePolicy.keepAll() : producerCapabilities.payloadDataTypePolicy();

        // Captured here so handle sends straight to the output binding's channel.
        MessageChannel output = beanFactory.getBean(outputBinding, MessageChannel.class);
        return new Workflow(outputBinding, consumerInterceptors, producerInterceptors, consumerAckMode, producerAckMode, policy, payloadJsonMapper, output);
    }

    /**
     * The binding's own binder, else the default binder.
     */
    private String binderName(String bindingName) {
        // Null when the binding sets no binder of its own.
        String binderName = bindingServiceProperties.getBinder(bindingName);
        if (binderName == null) {
            binderName = bindingServiceProperties.getDefaultBinder();
        }
        if (binderName == null) {
            throw new IllegalStateException("Binding " + bindingName + " names no binder (spring.cloud.stream.bindings." + bindingName + ".binder)");
        }
        return binderName;
    }

    /**
     * The type of the binding's binder configuration when it names one, else the binder name.
     */
    private String binderType(String bindingName) {
        // Example: binding input-a with binder "local" and
        // spring.cloud.stream.binders.local.type=mqtt gives mqtt; with no binders entry for local
        // it gives local.
        String binderName = binderName(bindingName);
        BinderProperties binderProperties = bindingServiceProperties.getBinders().get(binderName);
        return binderProperties != null && binderProperties.getType() != null ? binderProperties.getType() : binderName;
    }

    /**
     * The binding's properties copied into the binder's extended ones when its binder has them.
     */
    private <P> P withBinderExtension(String bindingName, P properties, Function<ExtendedPropertiesBinder<?, ?, ?>, ? extends P> extension) {
        // Only an ExtendedPropertiesBinder carries binder-specific binding properties.
        if (binderFactory.getBinder(binderName(bindingName), MessageChannel.class) instanceof ExtendedPropertiesBinder<?, ?, ?> binder) {
            // The extension wraps the binder's own extension object for this binding in a new
            // Extended*Properties.
            P extended = extension.apply(binder);
            // Copies the common binding settings into the extended object, so the result carries
            // both the binding's settings and the binder's extension.
            BeanUtils.copyProperties(properties, extended);
            return extended;
        }
        // A binder without extensions gets the plain binding properties.
        return properties;
    }

    /**
     * Per-workflow pipeline fixed at start; handle keeps no mutable state of its own between
     * messages.
     */
    private record Workflow(String outputBinding,
                            List<ConsumerBindingMessageInterceptor> consumerInterceptors,
                            List<ProducerBindingMessageInterceptor> producerInterceptors,
                            ConsumerAckMode consumerAckMode,
                            ProducerAckMode producerAckMode,
                            PayloadDataTypePolicy policy,
                            com.fasterxml.jackson.databind.ObjectMapper payloadJsonMapper,
                            MessageChannel output) {

        /**
         * Runs in the consumer binder's thread. An exception leaves the message unacknowledged
         * and goes back to the consumer binder, whose error path settles it.
         */
        void handle(Message<?> message) {
            // Null when the consumer binder put no callback on the message.
            AcknowledgmentCallback inbound = StaticMessageHeaderAccessor.getAcknowledgmentCallback(message);
            // Client ack applies only when the binder declares callback-header acknowledgment and
            // this message actually carries a callback.
            boolean clientAck = consumerAckMode == ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER && inbound != null;
            if (clientAck) {
                // Stops the consumer binder from settling the message itself when handle returns;
                // from here on, this method or the publish callback must settle it.
                inbound.noAutoAck();
            }
            // Each message gets its own callback. It is linked to the inbound callback only under
            // client ack; otherwise it only logs the outcome.
            if (producerAckMode == ProducerAckMode.ASYNC_BY_CALLBACK_HEADER) {
                // Set before the consumer interceptors, which expect it on consumed messages.
                message = MessageBuilder.fromMessage(message)
                        .setHeader(PUBLISH_ACKNOWLEDGMENT_CALLBACK_HEADER, new LinkedPublishAcknowledgmentCallback(outputBinding, clientAck ? inbound : null))
                        .build();
            }
            // Each interceptor gets the previous one's result and may replace the message, headers
            // included.
            for (ConsumerBindingMessageInterceptor interceptor : consumerInterceptors) {
                message = interceptor.after(message);
            }
            for (ProducerBindingMessageInterceptor interceptor : producerInterceptors) {
                message = interceptor.before(message);
            }
            // The inbound callback and source data describe the consumed message, not the one
            // published.
            output.send(MessageBuilder.withPayload(policy.apply(message.getPayload(), payloadJsonMapper))
                    .copyHeaders(message.getHeaders())
                    .removeHeaders(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, IntegrationMessageHeaderAccessor.SOURCE_DATA)
                    .build());
            // Synchronous producer: send returned without throwing, so the publish is done and the
            // message is accepted here. Asynchronous producers leave this to the callback. Under
            // AUTO_ACK nothing is called, since the binder settles the message itself.
            if (clientAck && producerAckMode == ProducerAckMode.SYNC) {
                AckUtils.accept(inbound);
            }
        }
    }

    /**
     * Settles the consumed message it is linked to on the first outcome reported; unlinked (the
     * consumer acknowledges by itself) it only logs.
     */
    private static final class LinkedPublishAcknowledgmentCallback implements PublishAcknowledgmentCallback {

        private final String bindingName;
        private final @Nullable AcknowledgmentCallback inbound;
        /**
         * The first of success or failure wins; later reports, even from other threads, return at
         * once.
         */
        private final AtomicBoolean settled = new AtomicBoolean();

        private LinkedPublishAcknowledgmentCallback(String bindingName, @Nullable AcknowledgmentCallback inbound) {
            this.bindingName = bindingName;
            this.inbound = inbound;
        }

        @Override
        public void onPublishSuccess() {
            // A repeated success, or a success after a failure, is ignored.
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            LOGGER.debug("Published on binding {}", bindingName);
            // Unlinked, the consumer already acknowledges by itself, so only the log line above
            // runs.
            if (inbound != null) {
                AckUtils.accept(inbound);
            }
        }

        @Override
        public void onPublishFailure(Throwable cause) {
            // A failure reported after a success, or twice, is ignored.
            if (!settled.compareAndSet(false, true)) {
                return;
            }
            LOGGER.error("Publish on binding {} failed", bindingName, cause);
            // Reject settles the consumed message as failed, where accept would mark it done.
            if (inbound != null) {
                try {
                    AckUtils.reject(inbound);
                } catch (UnsupportedOperationException e) {
                    // Some consumers can only accept: the message stays unacknowledged.
                    LOGGER.warn("Consumed message left unacknowledged: {}", e.getMessage());
                }
            }
        }
    }
}
