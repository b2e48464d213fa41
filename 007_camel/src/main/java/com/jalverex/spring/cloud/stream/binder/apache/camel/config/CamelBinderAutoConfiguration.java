/*
 * Registers the Camel binder and its provisioning provider as beans, and only when no other Binder
 * bean exists. It imports Camel's Spring Boot auto-configuration, which supplies the CamelContext
 * and ProducerTemplate, and the binder health configuration. It also binds the extended binding,
 * binder and Camel health properties. The binder bean receives the provisioning provider bean, and
 * that provider collects any route builder beans and an optional endpoint URI provider.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.config;

import com.jalverex.spring.cloud.stream.binder.apache.camel.CamelMessageChannelBinder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.CamelInboundChannelAdapter;
import com.jalverex.spring.cloud.stream.binder.apache.camel.outbound.CamelOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelBinderProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelProvisioningProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.ConsumerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.ProducerRouteBuilder;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.spring.boot.CamelAutoConfiguration;
import org.apache.camel.spring.boot.actuate.health.CamelHealthCheckConfigurationProperties;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.config.ConsumerEndpointCustomizer;
import org.springframework.cloud.stream.config.ProducerMessageHandlerCustomizer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The class-level condition checks for any Binder bean; if one is present, none of these beans or
 * imports apply.
 */
@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({CamelExtendedBindingProperties.class, CamelBinderProperties.class, CamelHealthCheckConfigurationProperties.class})
@Import({CamelAutoConfiguration.class, CamelBinderHealthConfiguration.class})
public class CamelBinderAutoConfiguration {

    // Either customizer may be null when no matching bean exists, and the null is passed straight
    // to the base-class setters.
    @Bean
    CamelMessageChannelBinder camelMessageChannelBinder(CamelExtendedBindingProperties extendedBindingProperties,
                                                        CamelProvisioningProvider camelProvisioningProvider,
                                                        CamelContext camelContext,
                                                        ApplicationContext applicationContext,
                                                        ProducerTemplate producerTemplate,
                                                        @Nullable ConsumerEndpointCustomizer<CamelInboundChannelAdapter> consumerCustomizer,
                                                        @Nullable ProducerMessageHandlerCustomizer<CamelOutboundMessageHandler> producerCustomizer) {
        CamelMessageChannelBinder messageChannelBinder = new CamelMessageChannelBinder(camelProvisioningProvider, camelContext, applicationContext, producerTemplate);
        // Without this call the binder keeps its empty default properties, and per-channel
        // settings are never seen.
        messageChannelBinder.setExtendedBindingProperties(extendedBindingProperties);
        messageChannelBinder.setConsumerEndpointCustomizer(consumerCustomizer);
        messageChannelBinder.setProducerMessageHandlerCustomizer(producerCustomizer);
        return messageChannelBinder;

    }

    // Each list is null when no bean of that type exists; null lists are passed to the provider's
    // constructor unchanged.
    @Bean
    CamelProvisioningProvider camelProvisioningProvider(CamelContext camelContext,
                                                        @Nullable CamelEndpointUriProvider camelEndpointUriProvider,
                                                        @Nullable List<ProducerRouteBuilder> producerRouteBuildersList,
                                                        @Nullable List<ConsumerRouteBuilder> consumerRouteBuildersList
    ) {
        CamelProvisioningProvider provisioningProvider = new CamelProvisioningProvider(camelContext, producerRouteBuildersList, consumerRouteBuildersList);
        // The setter runs only when a URI provider bean exists, so the provider is otherwise left
        // as its constructor built it.
        if (camelEndpointUriProvider != null) {
            provisioningProvider.setCamelEndpointUriProvider(camelEndpointUriProvider);
        }
        return provisioningProvider;
    }


}
