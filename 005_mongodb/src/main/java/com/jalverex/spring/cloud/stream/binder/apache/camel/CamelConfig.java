package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.checkpoint.lvq.SpringContextUtil;
import com.jalverex.microintegration.cdc.mongodb.customizer.MongocdcConsumerBindingCapabilitiesFactory;
import com.jalverex.microintegration.cdc.mongodb.customizer.MongocdcProducerBindingCapabilitiesFactory;
import com.jalverex.spring.boot.autoconfigure.SolaceJavaAutoConfiguration;
import com.jalverex.spring.cloud.stream.binder.apache.camel.config.CamelContextEarlyStart;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.ConsumerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.MongoDBRouteBuilder;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.cloud.stream.config.BindingHandlerAdvise;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;

/**
 * The MongoDB program's beans for the Camel binder: its route builder, the offset store's
 * checkpoint queue and the capabilities of mongocdc bindings.
 */
@Configuration
@EnableConfigurationProperties(CheckpointProperties.class)
public class CamelConfig {

    // Static, so the offset store can look beans up as soon as the context exists.
    @Bean
    static SpringContextUtil springContextUtil() {
        return new SpringContextUtil();
    }

    // The offset store looks this bean up by type; its close() runs at shutdown.
    @Bean
    public SolaceLvqPubSub solaceLvqPubSub(CheckpointProperties checkpointProperties) throws JCSMPException {
        // Startup fails with this message when lvqName is null, empty or blank.
        Assert.hasText(checkpointProperties.getLvqName(), "solace.mongocdc.checkpoint.lvqName must be specified");
        // The session connects while this bean is created, so an unreachable broker fails context
        // startup with the JCSMPException.
        JCSMPSession jcsmpSession = new SpringJCSMPFactory(new SolaceJavaAutoConfiguration(null).getJCSMPProperties(), null)
                .createSession();
        jcsmpSession.connect();
        // Flush frequency and auto-provisioning pass through unchanged; their defaults are 3000
        // and false.
        return new SolaceLvqPubSub(jcsmpSession, checkpointProperties.getLvqName(),
                checkpointProperties.getCacheFlushFrequency(), checkpointProperties.isAutoProvisionLvq());
    }

    @Bean
    public ConsumerRouteBuilder mongoDBConsumerRouteBuilder() {
        // A constructor reference, so every mongocdc consumer binding gets its own
        // MongoDBRouteBuilder.
        return MongoDBRouteBuilder::new;
    }

    @Bean
    public MongocdcConsumerBindingCapabilitiesFactory mongocdcConsumerBindingCapabilitiesFactory() {
        return new MongocdcConsumerBindingCapabilitiesFactory();
    }

    @Bean
    public MongocdcProducerBindingCapabilitiesFactory mongocdcProducerBindingCapabilitiesFactory() {
        return new MongocdcProducerBindingCapabilitiesFactory();
    }

    // Merges the binder-level defaults into every binding's own keys, instead of a binding with
    // one key of its own losing them all.
    @Bean
    public BindingHandlerAdvise.MappingsProvider mongocdcExtendedPropertiesDefaultMappingsProvider() {
        // For example, a binding that sets only skipDeleteEvents still receives the connection
        // string from spring.cloud.stream.mongocdc.default.
        return () -> Map.of(
                ConfigurationPropertyName.of("spring.cloud.stream.mongocdc.bindings"),
                ConfigurationPropertyName.of("spring.cloud.stream.mongocdc.default"));
    }

    @Bean
    public CamelContextEarlyStart camelEarlyStart(CamelContext camelContext) {
        // Without it, the binder could not start the consumer routes, because the context would
        // not be started yet.
        return new CamelContextEarlyStart(camelContext);
    }
}
