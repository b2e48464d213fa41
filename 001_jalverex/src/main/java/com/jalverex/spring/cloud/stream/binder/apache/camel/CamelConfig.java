package com.jalverex.spring.cloud.stream.binder.apache.camel;

import com.jalverex.camel.support.resume.SolaceLvqResumeStrategyConfiguration;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.config.CamelContextEarlyStart;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.ConsumerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.ProducerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.SFtpConsumerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.SFtpProducerRouteBuilder;

import java.util.Map;

import org.apache.camel.CamelContext;
import org.springframework.boot.context.properties.source.ConfigurationPropertyName;
import org.springframework.cloud.stream.config.BindingHandlerAdvise;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The SFTP program's Camel beans: the checkpoint store and the SFTP route builders, which the
 * camel binder runs for every camel binding.
 */
@Configuration
@Import(CheckpointStoreCamelConfig.class)
public class CamelConfig {

    /**
     * The consumer routes get the resume strategy settings and the pub/sub that holds their
     * per-file offsets.
     */
    @Bean
    public ConsumerRouteBuilder sftpConsumerRouteBuilder(SolaceLvqResumeStrategyConfiguration solaceLvqResumeStrategyConfiguration,
                                                         SolaceLvqPubSub solaceLvqPubSub) {
        return new SFtpConsumerRouteBuilder(solaceLvqResumeStrategyConfiguration, solaceLvqPubSub);
    }

    /**
     * The producer route needs only the pub/sub, where AllInOneProcessor keeps its rotation
     * counters and recent ids.
     */
    @Bean
    public ProducerRouteBuilder sftpProducerRouteBuilder(SolaceLvqPubSub solaceLvqPubSub) {
        return new SFtpProducerRouteBuilder(solaceLvqPubSub);
    }

    // Merges the binder-level defaults into every binding's own keys, instead of a binding with
    // one key of its own losing them all.
    @Bean
    public BindingHandlerAdvise.MappingsProvider camelExtendedPropertiesDefaultMappingsProvider() {
        // The key is the prefix of the per-binding properties and the value is the prefix of their
        // defaults, so a binding's own keys are laid over the defaults.
        return () -> Map.of(
                ConfigurationPropertyName.of("spring.cloud.stream.camel.bindings"),
                ConfigurationPropertyName.of("spring.cloud.stream.camel.default"));
    }

    @Bean
    public CamelContextEarlyStart camelEarlyStart(CamelContext camelContext) {
        return new CamelContextEarlyStart(camelContext);
    }
}
