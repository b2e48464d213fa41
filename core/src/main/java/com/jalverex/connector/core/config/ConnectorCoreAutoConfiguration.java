/*
 * Registers the topology, the mime-type object mapper registry and the workflow bridge, each only
 * when the application defines no bean of that type. ConnectorProperties is bound from
 * configuration and handed to both the topology and the bridge. The registry built here goes to
 * the bridge, which takes its JSON mapper from it.
 */
package com.jalverex.connector.core.config;

import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.annotation.Bean;

/**
 * The connector core: workflow properties, topology, object mappers and the bridge that joins
 * each workflow's bindings. Binders come from {@code META-INF/spring.binders}, never from here.
 */
@AutoConfiguration
@EnableConfigurationProperties(ConnectorProperties.class)
public class ConnectorCoreAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public MicroIntegrationTopology microIntegrationTopology(ConnectorProperties connectorProperties) {
        return new MicroIntegrationTopology(connectorProperties);
    }

    /**
     * Registry bean that the bridge asks for the JSON mapper it uses to narrow payloads.
     */
    @Bean
    @ConditionalOnMissingBean
    public MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry() {
        return new MimeTypeObjectMapperRegistry();
    }

    /**
     * The bridge takes the binder factory to resolve binders and extended properties, and the bean
     * factory to find binding channels, interceptor factories, capabilities factories and
     * validations; replacing it replaces all workflow wiring.
     */
    @Bean
    @ConditionalOnMissingBean
    public WorkflowBridge workflowBridge(ConnectorProperties connectorProperties,
                                         BindingServiceProperties bindingServiceProperties,
                                         BinderFactory binderFactory,
                                         MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry,
                                         ListableBeanFactory beanFactory) {
        return new WorkflowBridge(connectorProperties, bindingServiceProperties, binderFactory, mimeTypeObjectMapperRegistry, beanFactory);
    }
}
