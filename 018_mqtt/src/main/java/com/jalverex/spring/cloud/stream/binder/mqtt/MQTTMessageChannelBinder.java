/*
 * Binds Spring Cloud Stream producer and consumer bindings to an MQTT broker through Spring
 * Integration's Paho adapters. It uses the Paho v3 client when the binder version property is
 * exactly "v3" and the v5 client for any other value. The constructor derives the broker
 * connection settings once from the binder properties (a v3 client factory, built only for v3, and
 * v5 connection options), and every producer handler and consumer adapter built later shares them.
 * Producer handlers report each publish outcome to a callback carried in a message header, either
 * right after a synchronous publish or through a per-handler event bridge when publishing is
 * asynchronous. Consumer adapters run with manual acks, attach the raw Paho message and a wrapped
 * acknowledgment to each inbound message, and route failures to a republishing error handler that
 * is given the adapter and the consumer properties.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.mqtt.health.MQTTCompositeHealthContributor;
import com.jalverex.spring.cloud.stream.binder.mqtt.health.MqttConsumerBindingHealthIndicator;
import com.jalverex.spring.cloud.stream.binder.mqtt.health.MqttPublisherBindingHealthIndicator;
import com.jalverex.spring.cloud.stream.binder.mqtt.inbound.support.MQTTAcknowledgementCallback;
import com.jalverex.spring.cloud.stream.binder.mqtt.inbound.support.MQTTRepublishingErrorMessageHandler;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTBinderProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTProducerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.SslConfig;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.WillConfig;
import com.jalverex.spring.cloud.stream.binder.mqtt.util.MQTTErrorMessageStrategy;
import com.jalverex.spring.cloud.stream.binder.mqtt.util.MqttHeaderMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.persist.MqttDefaultFilePersistence;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;
import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.acks.SimpleAcknowledgment;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.mqtt.core.DefaultMqttPahoClientFactory;
import org.springframework.integration.mqtt.core.MqttPahoClientFactory;
import org.springframework.integration.mqtt.event.MqttMessageDeliveryEvent;
import org.springframework.integration.mqtt.event.MqttMessageNotDeliveredEvent;
import org.springframework.integration.mqtt.event.MqttMessageSentEvent;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.inbound.Mqttv5PahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.outbound.Mqttv5PahoMessageHandler;
import org.springframework.integration.mqtt.support.DefaultPahoMessageConverter;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.util.ObjectUtils;

/**
 * A {@link MQTTMessageChannelBinder} that extends {@link AbstractMessageChannelBinder}
 * as an extension of the Spring Cloud Stream binder SPI.
 */
public class MQTTMessageChannelBinder extends
        AbstractMessageChannelBinder<ExtendedConsumerProperties<MQTTConsumerProperties>, ExtendedProducerProperties<MQTTProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<MQTTConsumerProperties>, ExtendedProducerProperties<MQTTProducerProperties>>>
        implements ExtendedPropertiesBinder<MessageChannel, MQTTConsumerProperties, MQTTProducerProperties> {

    /**
     * One strategy instance is held statically, so every consumer adapter of every binder
     * instance, and getErrorMessageStrategy, use the same object.
     */
    private static final MQTTErrorMessageStrategy errorMessageStrategy = new MQTTErrorMessageStrategy();
    /**
     * Starts as empty defaults; setExtendedBindingProperties replaces it, and the
     * extended-property lookups below read whichever instance is current at call time.
     */
    private MQTTExtendedBindingProperties extendedBindingProperties = new MQTTExtendedBindingProperties();
    /**
     * The initializer is overwritten by the constructor; version and persistence are read from
     * this object again each time a binding is created.
     */
    private MQTTBinderProperties mqttBinderProperties = new MQTTBinderProperties();
    /**
     * Null whenever the version is not "v3"; the v3 branches call requireNonNull on it, and that
     * holds because they run only under the same version test.
     */
    private final @Nullable MqttPahoClientFactory mqttV3PahoClientFactory;
    /**
     * Built for every version, including v3, although the v3 branches below never read it.
     */
    private final MqttConnectionOptions mqttV5ConnectionOptions;
    /**
     * Optional; when null, no per-binding health indicators are registered.
     */
    private final @Nullable MQTTCompositeHealthContributor binderHealthContributor;

    public MQTTMessageChannelBinder(MQTTBinderProperties mqttBinderProperties, ProvisioningProvider<ExtendedConsumerProperties<MQTTConsumerProperties>, ExtendedProducerProperties<MQTTProducerProperties>> provisioningProvider, @Nullable MQTTCompositeHealthContributor binderHealthContributor) {
        // No header names are passed to the base binder, and destination provisioning is left to
        // the given provider.
        super(null, provisioningProvider);
        this.mqttBinderProperties = mqttBinderProperties;
        // The connection settings are computed once here and shared by every binding, so all
        // bindings of this binder use the same broker URLs, credentials, will and SSL settings.
        this.mqttV3PahoClientFactory = mqttV3ClientFactory(mqttBinderProperties);
        this.mqttV5ConnectionOptions = mqttV5ConnectionOptions(mqttBinderProperties);
        this.binderHealthContributor = binderHealthContributor;
    }

    @Override
    public String getBinderIdentity() {
        // The base identity gets a prefix, e.g. a base identity "abc" becomes "mqtt-abc".
        return "mqtt-" + super.getBinderIdentity();
    }

    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination destination, ExtendedProducerProperties<MQTTProducerProperties> producerProperties, MessageChannel errorChannel) throws Exception {

        MQTTProducerProperties mqttProducerProperties = producerProperties.getExtension();
        // A configured client id is used as is; the default placeholder value is replaced by a
        // random UUID, so each producer binding left at the default connects with its own id
        // rather than all of them sharing one id at the broker.
        final String clientID = (!mqttProducerProperties.getClientId().equals(MQTTProducerProperties.DEFAULT_PUB_CLIENT_ID))
                ? mqttProducerProperties.getClientId() : UUID.randomUUID().toString();
        // Exact, case-sensitive comparison: "v3" selects the v3 client, while "V3", "v5" or any
        // other value falls to the v5 branch.
        if (mqttBinderProperties.getVersion().equals("v3")) {
            // The subclass wraps publish so that, for synchronous publishing, the header callback
            // learns the result as soon as the Paho call returns; asynchronous success is reported
            // through EventPublisherCallback once the broker outcome event arrives.
            MqttPahoMessageHandler messageHandler = new MqttPahoMessageHandler(clientID, Objects.requireNonNull(mqttV3PahoClientFactory)) {
                @Override
                protected void publish(String topic, Object mqttMessage, Message<?> message) {
                    try {
                        super.publish(topic, mqttMessage, message);
                        // In async mode a return from publish only means the message was handed to
                        // the client, so success is not reported here; the event bridge reports it
                        // later.
                        if (!mqttProducerProperties.isAsync()) {
                            final Object pubAckCallbackObject = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback");
                            if (pubAckCallbackObject instanceof PublishAcknowledgmentCallback) {
                                final PublishAcknowledgmentCallback publishAcknowledgmentCallback = (PublishAcknowledgmentCallback) pubAckCallbackObject;
                                publishAcknowledgmentCallback.onPublishSuccess();
                            }
                        }
                    } catch (Exception e) {
                        // Failures are reported in both modes, then rethrown so the handler's own
                        // error handling still sees the exception.
                        final Object pubAckCallbackObject = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback");
                        if (pubAckCallbackObject instanceof PublishAcknowledgmentCallback) {
                            final PublishAcknowledgmentCallback publishAcknowledgmentCallback = (PublishAcknowledgmentCallback) pubAckCallbackObject;
                            publishAcknowledgmentCallback.onPublishFailure(e);
                        }
                        throw e;
                    }
                }
            };
            messageHandler.setBeanFactory(getBeanFactory());
            messageHandler.setDefaultQos(mqttProducerProperties.getQos());
            messageHandler.setDefaultRetained(mqttProducerProperties.isRetained());
            messageHandler.setAsync(mqttProducerProperties.isAsync());
            // Async events make the handler publish sent and delivered or not-delivered events,
            // which the EventPublisherCallback installed below pairs by message id.
            messageHandler.setAsyncEvents(true);
            // The destination name becomes the default topic in both branches; with the option on,
            // the SpEL expression from the producer properties is parsed once here and evaluated
            // per message.
            if (mqttProducerProperties.isUseTopicExpression()) {
                ExpressionParser parser = new SpelExpressionParser();
                Expression expression = parser.parseExpression(mqttProducerProperties.getTopicExpression());
                messageHandler.setTopicExpression(expression);
                messageHandler.setDefaultTopic(destination.getName());
            } else {
                messageHandler.setDefaultTopic(destination.getName());
            }
            // The v3 converter carries the producer's QoS, retain flag and charset, so outbound
            // payloads are built with those settings.
            DefaultPahoMessageConverter converter = new DefaultPahoMessageConverter(mqttProducerProperties.getQos(), mqttProducerProperties.isRetained(), mqttProducerProperties.getCharset());
            messageHandler.setConverter(converter);
            // Health indicators are registered under the binding name, one per producer binding.
            if (binderHealthContributor != null)
                binderHealthContributor.getBindingsHealthContributor().addBindingContributor(producerProperties.getBindingName(), new MqttPublisherBindingHealthIndicator(messageHandler));
            // This handler's delivery events go to its own bridge instance instead of the
            // application context.
            messageHandler.setApplicationEventPublisher(new EventPublisherCallback());
            return messageHandler;
        } else {  //Client version v5
            // Same publish wrapping as the v3 handler; the v5 handler takes the shared connection
            // options and the client id rather than a client factory.
            Mqttv5PahoMessageHandler messageHandler = new Mqttv5PahoMessageHandler(mqttV5ConnectionOptions, clientID) {
                    @Override
                    protected void publish(String topic, Object mqttMessage, Message<?> message) {
                        try {
                            super.publish(topic, mqttMessage, message);
                            if (!mqttProducerProperties.isAsync()) {
                                final Object pubAckCallbackObject = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback");
                                if (pubAckCallbackObject instanceof PublishAcknowledgmentCallback) {
                                    final PublishAcknowledgmentCallback publishAcknowledgmentCallback = (PublishAcknowledgmentCallback) pubAckCallbackObject;
                                    publishAcknowledgmentCallback.onPublishSuccess();
                                }
                            }
                        } catch (Exception e) {
                            final Object pubAckCallbackObject = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback");
                            if (pubAckCallbackObject instanceof PublishAcknowledgmentCallback) {
                                final PublishAcknowledgmentCallback publishAcknowledgmentCallback = (PublishAcknowledgmentCallback) pubAckCallbackObject;
                                publishAcknowledgmentCallback.onPublishFailure(e);
                            }
                            throw e;
                        }
                    }
                };
            messageHandler.setBeanFactory(getBeanFactory());
            messageHandler.setDefaultQos(mqttProducerProperties.getQos());
            messageHandler.setDefaultRetained(mqttProducerProperties.isRetained());
            messageHandler.setAsync(mqttProducerProperties.isAsync());
            messageHandler.setAsyncEvents(true);
            if (mqttProducerProperties.isUseTopicExpression()) {
                ExpressionParser parser = new SpelExpressionParser();
                Expression expression = parser.parseExpression(mqttProducerProperties.getTopicExpression());
                messageHandler.setTopicExpression(expression);
                messageHandler.setDefaultTopic(destination.getName());
            } else {
                messageHandler.setDefaultTopic(destination.getName());
            }
            // Persistence follows the binder-wide setting: "file" keeps in-flight state under the
            // configured directory, "memory" keeps it in memory, and any other value, including
            // null, leaves the handler's own default.
            if (ObjectUtils.nullSafeEquals(mqttBinderProperties.getPersistence(), "file")) {
                messageHandler.setPersistence(new MqttDefaultFilePersistence(mqttBinderProperties.getPersistenceDirectory()));
            } else if (ObjectUtils.nullSafeEquals(mqttBinderProperties.getPersistence(), "memory")) {
                messageHandler.setPersistence(new MemoryPersistence());
            }

            // Needed for async acknowledgment, as in the v3 branch; without it async publishes
            // would never reach the header callback.
            messageHandler.setApplicationEventPublisher(new EventPublisherCallback());

            // Outbound user-property mapping is narrowed to the configured header patterns only
            // when at least one is given; a null or empty array leaves the handler's default
            // header mapper in place.
            if (mqttProducerProperties.getAllowedHeaders()!= null && mqttProducerProperties.getAllowedHeaders().length > 0) {
                MqttHeaderMapper mqttHeaderMapper = new MqttHeaderMapper();
                mqttHeaderMapper.setOutboundHeaderPatterns(mqttProducerProperties.getAllowedHeaders());
                messageHandler.setHeaderMapper(mqttHeaderMapper);
            }

            // Registered under the binding name, as for v3 producers.
            if (binderHealthContributor != null)
                binderHealthContributor.getBindingsHealthContributor().addBindingContributor(producerProperties.getBindingName(), new MqttPublisherBindingHealthIndicator(messageHandler));
            return messageHandler;
        }
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination destination, String group, ExtendedConsumerProperties<MQTTConsumerProperties> properties) throws Exception {
        MQTTConsumerProperties mqttConsumerProperties = properties.getExtension();
        // Same client id rule as for producers, using the consumer default constant, so each
        // consumer binding left at the default gets its own random id.
        final String clientID = (!mqttConsumerProperties.getClientId().equals(MQTTConsumerProperties.DEFAULT_SUB_CLIENT_ID))
                ? mqttConsumerProperties.getClientId()
                : UUID.randomUUID().toString();
        // The destination name may list several topics separated by commas, e.g. "a/b,c/d"
        // subscribes to "a/b" and "c/d"; entries are not trimmed, so "a/b, c/d" yields " c/d".
        String[] topics = destination.getName().split(",");
        if (mqttBinderProperties.getVersion().equals("v3")) {
            // The subclass carries the raw Paho message from messageArrived to sendMessage and
            // replaces the acknowledgment header before the message enters the binding.
            MqttPahoMessageDrivenChannelAdapter adapter = new MqttPahoMessageDrivenChannelAdapter(clientID, Objects.requireNonNull(mqttV3PahoClientFactory), topics) {

                // Per-thread slot for the raw message; the handoff works because the base
                // messageArrived converts the message and calls sendMessage on the same thread
                // before returning.
                private final ThreadLocal<MqttMessage> threadLocal = ThreadLocal.withInitial(() -> null);

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    // Set before calling super, since sendMessage reads it during that call.
                    this.threadLocal.set(mqttMessage);
                    super.messageArrived(topic, mqttMessage);
                }

                @Override
                protected void sendMessage(final @Nullable Message<?> message) {
                    // A null message is forwarded as is, with no headers added and no
                    // acknowledgment.
                    if (message == null) {
                        super.sendMessage(null);
                        return;
                    }

                    MqttMessage sourceMessage = this.threadLocal.get();
                    // Cleared at once, so a later message on the same thread never sees this raw
                    // message.
                    this.threadLocal.remove();
                    // With manual acks the adapter supplies a SimpleAcknowledgment here; any other
                    // header type leaves acknowledgementCallback null and the header unchanged.
                    Object acknowledgment = message.getHeaders().get("acknowledgmentCallback");
                    // sourceData holds the raw Paho message and mqtt_version records which client
                    // produced it, for code downstream and for the error handler.
                    MessageBuilder<?> messageBuilder = MessageBuilder.fromMessage(message).setHeader("sourceData", sourceMessage).setHeader("mqtt_version", "v3");
                    AcknowledgmentCallback acknowledgementCallback = null;
                    if (acknowledgment instanceof SimpleAcknowledgment) {
                        final SimpleAcknowledgment simpleAcknowledgment = (SimpleAcknowledgment)acknowledgment;
                        // The wrapper replaces the original header, so downstream code
                        // acknowledges through MQTTAcknowledgementCallback.
                        acknowledgementCallback = new MQTTAcknowledgementCallback(simpleAcknowledgment);
                        messageBuilder.setHeader("acknowledgmentCallback", acknowledgementCallback);
                    }
                    try {
                        super.sendMessage(messageBuilder.build());
                    } catch (Throwable t) {
                        // Exceptions from the send are logged at debug level and swallowed, so the
                        // message is dropped rather than thrown back to the Paho client thread.
                        this.logger.debug(t, "Suppressing thrown exception, message will be discarded");
                    } finally {
                        // Runs whether the send succeeded or failed: AckUtils.autoAck accepts the
                        // message when the callback is non-null, auto-ack is still enabled and it
                        // has not been acknowledged already; with a null callback nothing happens.
                        AckUtils.autoAck(acknowledgementCallback);
                    }
                }
            };

            adapter.setBeanFactory(this.getBeanFactory());
            // Consumer adapter events go to the application context, unlike producer events, which
            // go to the per-handler bridge.
            adapter.setApplicationEventPublisher(getApplicationContext());

            adapter.setQos(mqttConsumerProperties.getQos());
            // Manual acks make the adapter put an acknowledgment into each message's headers,
            // which sendMessage wraps and then auto-acknowledges.
            adapter.setManualAcks(true);
            DefaultPahoMessageConverter converter = new DefaultPahoMessageConverter(mqttConsumerProperties.getCharset());
            // Binary mode delivers payloads as byte arrays; otherwise they are decoded with the
            // configured charset.
            converter.setPayloadAsBytes(mqttConsumerProperties.isBinary());
            adapter.setConverter(converter);
            if (binderHealthContributor != null)
                binderHealthContributor.getBindingsHealthContributor().addBindingContributor(properties.getBindingName(), new MqttConsumerBindingHealthIndicator(adapter));
            // registerErrorInfrastructure obtains its handler from getErrorMessageHandler, which
            // returns MQTTRepublishingErrorMessageHandler, so this test holds unless that method
            // is overridden; the handler then receives this adapter and the consumer properties.
            ErrorInfrastructure errorInfra = this.registerErrorInfrastructure(destination, group, properties);
            if (errorInfra.getHandler() instanceof MQTTRepublishingErrorMessageHandler) {
                MQTTRepublishingErrorMessageHandler mqttErrorMessageHandler = (MQTTRepublishingErrorMessageHandler) errorInfra.getHandler();
                mqttErrorMessageHandler.setMqttV3ChannelAdapter(adapter);
                mqttErrorMessageHandler.setMqttConsumerProperties(mqttConsumerProperties);
            }
            // The error channel comes from the same registration as the handler wired above, so
            // failures sent there reach a handler that knows this adapter.
            adapter.setErrorChannel(errorInfra.getErrorChannel());
            adapter.setErrorMessageStrategy(errorMessageStrategy);
            return adapter;
        } else {  //Client version v5
            // Same structure as the v3 adapter, using the v5 message type, the shared v5
            // connection options and the version header "v5".
            Mqttv5PahoMessageDrivenChannelAdapter adapter = new Mqttv5PahoMessageDrivenChannelAdapter(mqttV5ConnectionOptions, clientID, topics) {

                private final ThreadLocal<org.eclipse.paho.mqttv5.common.MqttMessage> threadLocal = ThreadLocal.withInitial(() -> null);

                @Override
                public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage sourceMessage) {
                    // Stored before super for the same same-thread handoff as in the v3 adapter.
                    this.threadLocal.set(sourceMessage);
                    super.messageArrived(topic, sourceMessage);
                }

                @Override
                protected void sendMessage(final @Nullable Message<?> message) {
                    if (message == null) {
                        super.sendMessage(null);
                        return;
                    }

                    org.eclipse.paho.mqttv5.common.MqttMessage sourceMessage = this.threadLocal.get();
                    // Cleared immediately so the next message on this thread starts with an empty
                    // slot.
                    this.threadLocal.remove();
                    Object acknowledgment = message.getHeaders().get("acknowledgmentCallback");
                    MessageBuilder<?> messageBuilder = MessageBuilder.fromMessage(message).setHeader("sourceData", sourceMessage).setHeader("mqtt_version", "v5");
                    AcknowledgmentCallback acknowledgementCallback = null;
                    if (acknowledgment instanceof SimpleAcknowledgment) {
                        final SimpleAcknowledgment simpleAcknowledgment = (SimpleAcknowledgment)acknowledgment;
                        acknowledgementCallback = new MQTTAcknowledgementCallback(simpleAcknowledgment);
                        messageBuilder.setHeader("acknowledgmentCallback", acknowledgementCallback);
                    }
                    // Built before the try so the finally block works from the original message's
                    // headers, not the rebuilt one.
                    Message<?> msgWithHeaders = messageBuilder.build();
                    try {
                        super.sendMessage(msgWithHeaders);
                    } catch (Throwable t) {
                        this.logger.debug(t, "Suppressing thrown exception, message will be discarded");
                    } finally {
                        // Only messages received with QoS 1 are auto-acknowledged here, e.g. a
                        // header value of 1 acks, while 0, 2 or a missing header leave the message
                        // unacknowledged by this method.
                        if (message.getHeaders().get("mqtt_receivedQos") != null ){
                            if ((Integer)message.getHeaders().get("mqtt_receivedQos") == 1){
                                //Auto Ack QoS 1 Messages
                                AckUtils.autoAck(acknowledgementCallback);
                            }
                        }
                    }
                }
            };
            adapter.setBeanFactory(this.getBeanFactory());
            adapter.setApplicationEventPublisher(getApplicationContext());
            adapter.setQos(mqttConsumerProperties.getQos());
            adapter.setManualAcks(true);
            // A default mapper is installed first; when inbound header patterns are configured, it
            // is replaced by a mapper limited to those patterns.
            adapter.setHeaderMapper(new MqttHeaderMapper());
            if (mqttConsumerProperties.getAllowedHeaders()!= null && mqttConsumerProperties.getAllowedHeaders().length > 0) {
                MqttHeaderMapper mqttHeaderMapper = new MqttHeaderMapper();
                mqttHeaderMapper.setInboundHeaderPatterns(mqttConsumerProperties.getAllowedHeaders());
                adapter.setHeaderMapper(mqttHeaderMapper);
            }
            // Registered under the binding name, one indicator per consumer binding.
            if (binderHealthContributor != null)
                binderHealthContributor.getBindingsHealthContributor().addBindingContributor(properties.getBindingName(), new MqttConsumerBindingHealthIndicator(adapter));
            ErrorInfrastructure errorInfra = this.registerErrorInfrastructure(destination, group, properties);
            if (errorInfra.getHandler() instanceof MQTTRepublishingErrorMessageHandler) {
                MQTTRepublishingErrorMessageHandler mqttErrorMessageHandler = (MQTTRepublishingErrorMessageHandler) errorInfra.getHandler();
                // The v5 setter is used here, so the handler knows which client version the
                // adapter belongs to.
                mqttErrorMessageHandler.setMqttV5ChannelAdapter(adapter);
                mqttErrorMessageHandler.setMqttConsumerProperties(mqttConsumerProperties);
            }
            adapter.setErrorChannel(errorInfra.getErrorChannel());
            adapter.setErrorMessageStrategy(errorMessageStrategy);
            return adapter;
        }
    }

    @Override
    protected MessageHandler getErrorMessageHandler(ConsumerDestination destination, String group, ExtendedConsumerProperties<MQTTConsumerProperties> consumerProperties) {
        // Each call returns a new republishing handler, which createConsumerEndpoint then wires to
        // its own adapter and properties.
        return new MQTTRepublishingErrorMessageHandler();
    }

    /**
     * Returns the shared static strategy that every consumer adapter also uses.
     */
    protected ErrorMessageStrategy getErrorMessageStrategy() {
        return errorMessageStrategy;
    }

    /**
     * The extended-property lookups here and below delegate to the current extended binding
     * properties object.
     */
    @Override
    public MQTTConsumerProperties getExtendedConsumerProperties(String channelName) {
        return this.extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public MQTTProducerProperties getExtendedProducerProperties(String channelName) {
        return this.extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    public String getDefaultsPrefix() {
        return this.extendedBindingProperties.getDefaultsPrefix();
    }

    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return this.extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    /**
     * Replaces the object that the extended-property lookups read; values already returned by
     * earlier lookups are unaffected.
     */
    public void setExtendedBindingProperties(MQTTExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }

    /**
     * Bridges the handler's async sent, delivered and not-delivered events to the connector's
     * publish acknowledgment callback, keyed by MQTT message id. Whichever of the sent event (the
     * callback) and the outcome event comes first is kept; the second fires onPublishSuccess, or
     * onPublishFailure for a not-delivered event, and drops the entry (the sent event is published
     * after publish returns, so the outcome may come first). Each producer handler gets its own
     * instance, so ids from different clients share no map.
     */
    private static class EventPublisherCallback implements ApplicationEventPublisher {

        /**
         * Holds, per message id, whichever half of a pair arrived first: the callback from the
         * sent event or the outcome event. ConcurrentHashMap.compute runs atomically per key, so a
         * sent event and an outcome event for the same id arriving on different threads are paired
         * exactly once.
         */
        private final Map<Integer, Object> acknowledgmentCallbackHashMap = new ConcurrentHashMap<>();

        @Override
        public void publishEvent(Object event) {
            // The sent test comes first because the sent event is itself a delivery-event subtype;
            // in the reverse order it would be stored as an outcome.
            if (event instanceof MqttMessageSentEvent sent) {
                final Object callback = sent.getMessage().getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback");
                // Example: a sent event for id 7 with nothing stored stores its callback; if a
                // delivered event for 7 was stored first, complete fires onPublishSuccess and
                // returns null, which removes the entry. A sent event without the header stores
                // nothing, because compute treats a null result as removal.
                acknowledgmentCallbackHashMap.compute(sent.getMessageId(), (id, outcome) -> outcome == null ? callback : complete(callback, outcome));
            } else if (event instanceof MqttMessageDeliveryEvent outcome) {
                // Delivered and not-delivered events take this branch, and events of any other
                // type match neither branch and are ignored.
                acknowledgmentCallbackHashMap.compute(outcome.getMessageId(), (id, callback) -> callback == null ? outcome : complete(callback, outcome));
            }
        }

        /**
         * Always returns null, so compute removes the entry once the pair is complete; a callback
         * of another type is dropped without notice, and any outcome other than not-delivered
         * counts as success.
         */
        private static @Nullable Object complete(@Nullable Object callback, Object outcome) {
            if (callback instanceof PublishAcknowledgmentCallback publishAcknowledgmentCallback) {
                if (outcome instanceof MqttMessageNotDeliveredEvent notDelivered) {
                    publishAcknowledgmentCallback.onPublishFailure(notDelivered.getException());
                } else {
                    publishAcknowledgmentCallback.onPublishSuccess();
                }
            }
            return null;
        }
    }

    private @Nullable MqttPahoClientFactory mqttV3ClientFactory(MQTTBinderProperties binderProperties){

        // Any version other than exactly "v3" yields null, which the constructor stores as the v3
        // factory.
        if(!binderProperties.getVersion().equals("v3")) return null;

        MqttConnectOptions mqttConnectionOptions = new MqttConnectOptions();
        mqttConnectionOptions.setServerURIs(binderProperties.getUrl());
        mqttConnectionOptions.setCleanSession(binderProperties.isCleanSession());
        mqttConnectionOptions.setConnectionTimeout(binderProperties.getConnectionTimeout());
        mqttConnectionOptions.setKeepAliveInterval(binderProperties.getKeepAliveInterval());
        mqttConnectionOptions.setAutomaticReconnect(binderProperties.getAutomaticReconnect());
        // receiveMaximum serves as the v3 in-flight window; when it is unset, the Paho default
        // stays.
        if (binderProperties.getReceiveMaximum() != null){
            mqttConnectionOptions.setMaxInflight(binderProperties.getReceiveMaximum());
        }
        // User name and password are set only when non-empty, so empty strings leave the options
        // without credentials.
        if (!binderProperties.getUsername().isEmpty()) {
            mqttConnectionOptions.setUserName(binderProperties.getUsername());
        }
        if (!binderProperties.getPassword().isEmpty()) {
            mqttConnectionOptions.setPassword(binderProperties.getPassword().toCharArray());
        }
        WillConfig willAndTestament = binderProperties.getWillAndTestament();
        if (willAndTestament != null) {
            // The will payload is sent as UTF-8 bytes with the configured topic, QoS and retain
            // flag.
            mqttConnectionOptions.setWill(willAndTestament.getLastWillTopic(), willAndTestament.getPayload().getBytes(StandardCharsets.UTF_8), willAndTestament.getLastWillQos(), willAndTestament.isLastWillRetain());
        }
        SslConfig ssl = binderProperties.getSsl();
        if (ssl != null){
            // The hostname verification flag is passed both to the socket factory and to the
            // connect options.
            SocketFactory socketFactory = SslUtil.getSocketFactory(ssl.getCaFile(),ssl.getClientCertificateFile(), ssl.getClientKeyFile(), ssl.getPassword(), ssl.isSslHostNameVerification());
            mqttConnectionOptions.setSocketFactory(socketFactory);
            mqttConnectionOptions.setHttpsHostnameVerificationEnabled(ssl.isSslHostNameVerification());
        }
        DefaultMqttPahoClientFactory factory =new DefaultMqttPahoClientFactory();
        factory.setConnectionOptions(mqttConnectionOptions);
        // Persistence is set on the shared factory, so it applies to every v3 binding; values
        // other than "file" or "memory" leave the factory default.
        if (ObjectUtils.nullSafeEquals(binderProperties.getPersistence(), "file")) {
            factory.setPersistence(new org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence(binderProperties.getPersistenceDirectory()));
        } else if (ObjectUtils.nullSafeEquals(binderProperties.getPersistence(), "memory")) {
            factory.setPersistence(new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence());
        }
        return factory;
    }

    /**
     * Built unconditionally, and every v5 handler and adapter receives this same instance.
     */
    private MqttConnectionOptions mqttV5ConnectionOptions(MQTTBinderProperties binderProperties) {
        MqttConnectionOptions mqttConnectionOptions = new MqttConnectionOptions();
        mqttConnectionOptions.setServerURIs(binderProperties.getUrl());
        // The binder's cleanSession flag maps to MQTT 5 clean start.
        mqttConnectionOptions.setCleanStart(binderProperties.isCleanSession());
        mqttConnectionOptions.setConnectionTimeout(binderProperties.getConnectionTimeout());
        mqttConnectionOptions.setKeepAliveInterval(binderProperties.getKeepAliveInterval());
        mqttConnectionOptions.setSessionExpiryInterval(binderProperties.getSessionExpiryInterval());
        mqttConnectionOptions.setAutomaticReconnect(binderProperties.getAutomaticReconnect());
        // The reconnect delay range, minimum 0 and maximum from the properties, is applied only
        // when reconnect is explicitly TRUE; a null flag counts as off.
        if(Boolean.TRUE.equals(binderProperties.getAutomaticReconnect())){
            mqttConnectionOptions.setAutomaticReconnectDelay(0, binderProperties.getAutomaticReconnectDelay());
        }

        if (!binderProperties.getUsername().isEmpty()) {
            mqttConnectionOptions.setUserName(binderProperties.getUsername());
        }
        if (!binderProperties.getPassword().isEmpty()) {
            mqttConnectionOptions.setPassword(binderProperties.getPassword().getBytes(StandardCharsets.UTF_8));
        }
        WillConfig willAndTestament = binderProperties.getWillAndTestament();
        if (willAndTestament != null) {
            org.eclipse.paho.mqttv5.common.MqttMessage mqttMessage = new org.eclipse.paho.mqttv5.common.MqttMessage();
            mqttMessage.setPayload(willAndTestament.getPayload().getBytes(StandardCharsets.UTF_8));
            mqttMessage.setQos(willAndTestament.getLastWillQos());
            mqttMessage.setRetained(willAndTestament.isLastWillRetain());
            mqttConnectionOptions.setWill(willAndTestament.getLastWillTopic(), mqttMessage);
            // The format indicator, delay and expiry are always set, while content type, response
            // topic and correlation data are added only when non-empty.
            MqttProperties willProperties = new MqttProperties();
            willProperties.setPayloadFormat(willAndTestament.isPayloadFormatIndicator());
            willProperties.setWillDelayInterval(willAndTestament.getWillDelayInterval());
            willProperties.setMessageExpiryInterval(willAndTestament.getMessageExpiryInterval());
            if (!willAndTestament.getContentType().isEmpty()){
                willProperties.setContentType(willAndTestament.getContentType());
            }
            if(!willAndTestament.getResponseTopic().isEmpty()){
                willProperties.setResponseTopic(willAndTestament.getResponseTopic());
            }
            if (!willAndTestament.getCorrelationData().isEmpty()){
                willProperties.setCorrelationData(willAndTestament.getCorrelationData().getBytes(StandardCharsets.UTF_8));
            }
            mqttConnectionOptions.setWillMessageProperties(willProperties);
        }
        SslConfig ssl = binderProperties.getSsl();
        if (ssl != null){
            SocketFactory socketFactory = SslUtil.getSocketFactory(ssl.getCaFile(), ssl.getClientCertificateFile(), ssl.getClientKeyFile(), ssl.getPassword(), ssl.isSslHostNameVerification());
            mqttConnectionOptions.setSocketFactory(socketFactory);
            mqttConnectionOptions.setHttpsHostnameVerificationEnabled(ssl.isSslHostNameVerification());
        }
        // Each configured key/value pair becomes one CONNECT user property, e.g. {region=eu}
        // becomes a single UserProperty region=eu; an empty map sets none.
        if (binderProperties.getUserProperties().size() > 0) {
            List<UserProperty> userPropertyList = new ArrayList<>();
            for (Map.Entry<String, String> entry : binderProperties.getUserProperties().entrySet()) {
                UserProperty userProperty = new UserProperty(entry.getKey(), entry.getValue());
                userPropertyList.add(userProperty);
            }
            mqttConnectionOptions.setUserProperties(userPropertyList);
        }
        // These limits and request flags are passed through exactly as configured, without
        // defaults applied here.
        mqttConnectionOptions.setReceiveMaximum(binderProperties.getReceiveMaximum());
        mqttConnectionOptions.setMaximumPacketSize(binderProperties.getMaximumPacketSize());
        mqttConnectionOptions.setTopicAliasMaximum(binderProperties.getTopicAliasMaximum());
        mqttConnectionOptions.setRequestResponseInfo(binderProperties.isRequestResponse());
        mqttConnectionOptions.setRequestProblemInfo(binderProperties.isRequestProblemInfo());
        return mqttConnectionOptions;
    }
}
