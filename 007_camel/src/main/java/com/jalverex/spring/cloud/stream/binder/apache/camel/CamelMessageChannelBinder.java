/*
 * Binds Spring Cloud Stream channels to Apache Camel. The base binder provisions destinations
 * through the provisioning provider. It then calls createProducerMessageHandler for outbound
 * bindings and createConsumerEndpoint for inbound ones, and both hand the shared CamelContext to
 * Camel-specific adapters. Per-channel extended properties come from a
 * CamelExtendedBindingProperties instance, which starts as a fresh default and is replaced through
 * setExtendedBindingProperties. Consumer failures travel through error infrastructure registered
 * per destination and group, using one static error message strategy.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.CamelInboundChannelAdapter;
import com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.support.CamelErrorMessageHandler;
import com.jalverex.spring.cloud.stream.binder.apache.camel.outbound.CamelOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelConsumerDestination;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelProducerDestination;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelErrorMessageStrategy;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * A binder that connects Spring Cloud Stream to Apache Camel
 *
 */
public class CamelMessageChannelBinder extends AbstractMessageChannelBinder<ExtendedConsumerProperties<CamelConsumerProperties>,
        ExtendedProducerProperties<CamelProducerProperties>,
        ProvisioningProvider<ExtendedConsumerProperties<CamelConsumerProperties>,
                ExtendedProducerProperties<CamelProducerProperties>>>
        implements ExtendedPropertiesBinder<MessageChannel, CamelConsumerProperties, CamelProducerProperties> {
    private final CamelContext camelContext;
    private final ProducerTemplate producerTemplate;
    private final ApplicationContext applicationContext;
    /**
     * Starts as a default instance so the extended-property getters work before the setter runs;
     * auto-configuration replaces it with the bound properties.
     */
    private CamelExtendedBindingProperties extendedBindingProperties = new CamelExtendedBindingProperties();
    /**
     * Static, so every binder instance shares it. The same object is returned by
     * getErrorMessageStrategy and set on each inbound adapter, so error messages are built the
     * same way on both paths.
     */
    private static final CamelErrorMessageStrategy errorMessageStrategy = new CamelErrorMessageStrategy();

    public CamelMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<CamelConsumerProperties>, ExtendedProducerProperties<CamelProducerProperties>> provisioningProvider,
                                     CamelContext camelContext, ApplicationContext applicationContext, ProducerTemplate producerTemplate) {
        // Passes null as the base class's first argument, the list of headers to embed.
        super(null, provisioningProvider);
        this.camelContext = camelContext;
        this.applicationContext = applicationContext;
        this.producerTemplate = producerTemplate;
    }


    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<CamelProducerProperties> producerProperties, MessageChannel errorChannel) {

        // The cast needs the provisioning provider to return a CamelProducerDestination, or it
        // throws ClassCastException. The error channel the base class supplies is handed to the
        // handler unchanged.
        return new CamelOutboundMessageHandler((CamelProducerDestination) producerDestination, producerProperties, errorChannel, camelContext, applicationContext, producerTemplate);
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination, String group, ExtendedConsumerProperties<CamelConsumerProperties> properties) {
        // The same cast rule holds here: the provisioned destination must be a
        // CamelConsumerDestination.
        CamelInboundChannelAdapter adapter = new CamelInboundChannelAdapter((CamelConsumerDestination) consumerDestination, properties, camelContext);
        // Gives the adapter the binder's bean factory, which Spring Integration endpoints use to
        // look up beans.
        adapter.setBeanFactory(getBeanFactory());
        // Registers an error channel for this destination and group. The base class subscribes the
        // handler from getErrorMessageHandler to it, and the adapter then publishes failures
        // there.
        ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(consumerDestination, group, properties);
        adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
        adapter.setErrorMessageStrategy(errorMessageStrategy);
        return adapter;
    }

    @Override
    protected MessageHandler getErrorMessageHandler(ConsumerDestination destination, String group, ExtendedConsumerProperties<CamelConsumerProperties> consumerProperties) {
        // Returns a new handler on every call and ignores the destination, group and properties.
        return new CamelErrorMessageHandler();
    }

    @Override
    protected ErrorMessageStrategy getErrorMessageStrategy() {
        return errorMessageStrategy;
    }

    /**
     * Delegates the lookup by binding name to the current extended binding properties, so it
     * reflects whatever instance was last set.
     */
    public CamelConsumerProperties getExtendedConsumerProperties(String channelName) {
        return this.extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    public CamelProducerProperties getExtendedProducerProperties(String channelName) {
        return this.extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    @Override
    public String getDefaultsPrefix() {
        return this.extendedBindingProperties.getDefaultsPrefix();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return this.extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    /**
     * Replaces the default instance. Call it before bindings are created, so their lookups see the
     * configured values.
     */
    public void setExtendedBindingProperties(CamelExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }

    @Override
    public String getBinderIdentity() {
        // Prefixes the base identity, so a base identity of "abc" becomes "camel-abc".
        return "camel-" + super.getBinderIdentity();
    }
}
