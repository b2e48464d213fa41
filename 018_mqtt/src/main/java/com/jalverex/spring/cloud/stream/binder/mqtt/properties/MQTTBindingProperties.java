/*
 * Pairs one consumer and one producer settings object for a single binding, so the framework can
 * read each side through the BinderSpecificPropertiesProvider interface. Both fields start as
 * fresh instances, so the getters return non-null unless a setter passes null, and @Valid checks
 * the nested objects.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import jakarta.validation.Valid;

import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

public class MQTTBindingProperties implements BinderSpecificPropertiesProvider {
    @NestedConfigurationProperty
    @Valid
    private MQTTConsumerProperties consumer = new MQTTConsumerProperties();
    @NestedConfigurationProperty
    @Valid
    private MQTTProducerProperties producer = new MQTTProducerProperties();

    public MQTTConsumerProperties getConsumer() {
        return this.consumer;
    }

    public void setConsumer(MQTTConsumerProperties consumer) {
        this.consumer = consumer;
    }

    public MQTTProducerProperties getProducer() {
        return this.producer;
    }

    public void setProducer(MQTTProducerProperties producer) {
        this.producer = producer;
    }
}
