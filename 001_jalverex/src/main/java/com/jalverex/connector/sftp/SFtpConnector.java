/*
 * Spring Boot entry point for the SFTP connector. It pulls in the Camel binder configuration and
 * turns on the legacy message transform. It registers six beans: three consumer interceptor
 * factories, one producer interceptor factory, and one capabilities factory each for consumer and
 * producer bindings. Spring injects the shared ConnectorProperties and MicroIntegrationTopology
 * into both legacy factories, which use them to decide per binding whether to act. The other
 * factories either take no dependencies or take only the mime-type mapper registry.
 */
package com.jalverex.connector.sftp;

import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;
import com.jalverex.connector.core.validation.StartupUtil;
import com.jalverex.connector.sftp.customizer.LegacyTransformSFtpConsumerBindingInterceptorFactory;
import com.jalverex.connector.sftp.customizer.LegacyTransformSolaceConsumerBindingInterceptorFactory;
import com.jalverex.connector.sftp.customizer.SFtpConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.sftp.customizer.SFtpConsumerBindingInterceptorFactory;
import com.jalverex.connector.sftp.customizer.SFtpProducerBindingCapabilitiesFactory;
import com.jalverex.connector.sftp.customizer.SFtpProducerBindingInterceptorFactory;
import com.jalverex.spring.cloud.stream.binder.apache.camel.CamelConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@Import(CamelConfig.class)
@SpringBootApplication
@EnableLegacyMessageTransform
public class SFtpConnector {
    public static void main(String[] args) {
        // The banner is set before run so it is in place when the application context starts.
        StartupUtil.setBanner(SFtpConnector.class);
        SpringApplication.run(SFtpConnector.class, args);
    }

    @Bean
    public LegacyTransformSFtpConsumerBindingInterceptorFactory legacyTransformSFtpConsumerBindingInterceptor(
            ConnectorProperties connectorProperties,
            MicroIntegrationTopology topology) {
        // Both legacy factories get the properties and topology because they look up each
        // binding's workflow when deciding whether to intercept.
        return new LegacyTransformSFtpConsumerBindingInterceptorFactory(connectorProperties, topology);
    }

    @Bean
    public LegacyTransformSolaceConsumerBindingInterceptorFactory legacyTransformSolaceConsumerBindingInterceptor(
            ConnectorProperties connectorProperties,
            MicroIntegrationTopology topology) {
        return new LegacyTransformSolaceConsumerBindingInterceptorFactory(connectorProperties, topology);
    }

    @Bean
    public SFtpConsumerBindingInterceptorFactory sFtpConsumerBindingInterceptorFactory() {
        // Needs no dependencies; it attaches an interceptor to every consumer binding of the camel
        // binder.
        return new SFtpConsumerBindingInterceptorFactory();
    }

    /**
     * Turns Map and Collection payloads bound for a camel binding into JSON text.
     */
    @Bean
    public SFtpProducerBindingInterceptorFactory sFtpProducerBindingInterceptorFactory(
            MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        // The registry is the factory's sole dependency and is supplied by Spring.
        return new SFtpProducerBindingInterceptorFactory(mimeTypeObjectMapperRegistry);
    }

    @Bean
    public SFtpConsumerBindingCapabilitiesFactory sFtpConsumerBindingCapabilitiesFactory() {
        // Stateless factory that reports the camel binder type and builds per-binding consumer
        // capabilities.
        return new SFtpConsumerBindingCapabilitiesFactory();
    }

    @Bean
    public SFtpProducerBindingCapabilitiesFactory sFtpProducerBindingCapabilitiesFactory() {
        // Stateless factory that reports the camel binder type and builds per-binding producer
        // capabilities.
        return new SFtpProducerBindingCapabilitiesFactory();
    }

}
