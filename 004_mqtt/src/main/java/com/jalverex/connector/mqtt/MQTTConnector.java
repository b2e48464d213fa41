/*
 * Starts the connector as a Spring Boot application with the legacy message transform capability
 * on, and registers the MQTT-specific factories as beans. Two factories build consumer
 * interceptors that reshape received messages on the legacy transform path, two describe the
 * acknowledgment and payload behaviour of MQTT bindings, and one builds a producer interceptor for
 * outgoing payloads. Only construction happens here, and the factories keep no state beyond what
 * their constructors receive.
 */
package com.jalverex.connector.mqtt;

import com.jalverex.connector.core.capability.EnableLegacyMessageTransform;
import com.jalverex.connector.core.properties.ConnectorProperties;
import com.jalverex.connector.core.topology.MicroIntegrationTopology;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;
import com.jalverex.connector.core.validation.StartupUtil;
import com.jalverex.connector.mqtt.customizer.LegacyTransformMqttConsumerBindingInterceptorFactory;
import com.jalverex.connector.mqtt.customizer.LegacyTransformSolaceConsumerBindingInterceptorFactory;
import com.jalverex.connector.mqtt.customizer.MqttConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.mqtt.customizer.MqttProducerBindingCapabilitiesFactory;
import com.jalverex.connector.mqtt.customizer.MqttProducerBindingInterceptorFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@EnableLegacyMessageTransform
public class MQTTConnector {

    public static void main(String[] args) {
        // The banner is set before SpringApplication.run so that it is already in place when
        // startup begins.
        StartupUtil.setBanner(MQTTConnector.class);
        SpringApplication.run(MQTTConnector.class, args);
    }

    @Bean
    public LegacyTransformMqttConsumerBindingInterceptorFactory
    legacyTransformMqttConsumerBindingInterceptor(ConnectorProperties connectorProperties,
                                                  MicroIntegrationTopology topology,
                                                  MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        // The registry is passed so the factory can take one JSON object mapper, which its
        // interceptors use to decode byte-array Solace headers.
        return new LegacyTransformMqttConsumerBindingInterceptorFactory(connectorProperties, topology, mimeTypeObjectMapperRegistry);
    }

    @Bean
    public LegacyTransformSolaceConsumerBindingInterceptorFactory
    legacyTransformSolaceConsumerBindingInterceptor(ConnectorProperties connectorProperties,
                                                    MicroIntegrationTopology topology) {
        // No object mapper is needed because this factory only turns header values into strings
        // with toString.
        return new LegacyTransformSolaceConsumerBindingInterceptorFactory(connectorProperties, topology);
    }

    @Bean
    public MqttConsumerBindingCapabilitiesFactory mqttConsumerBindingCapabilitiesFactory() {
        // Takes no dependencies; every binding it describes gets the same fixed acknowledgment
        // mode.
        return new MqttConsumerBindingCapabilitiesFactory();
    }

    @Bean
    public MqttProducerBindingCapabilitiesFactory mqttProducerBindingCapabilitiesFactory() {
        // Takes no dependencies; the acknowledgment mode comes from each binding's own MQTT
        // producer properties.
        return new MqttProducerBindingCapabilitiesFactory();
    }

    /**
     * Turns Map and Collection payloads sent to an MQTT producer binding into JSON text.
     */
    @Bean
    public MqttProducerBindingInterceptorFactory mqttProducerBindingInterceptorFactory(MimeTypeObjectMapperRegistry mimeTypeObjectMapperRegistry) {
        return new MqttProducerBindingInterceptorFactory(mimeTypeObjectMapperRegistry);
    }

}
