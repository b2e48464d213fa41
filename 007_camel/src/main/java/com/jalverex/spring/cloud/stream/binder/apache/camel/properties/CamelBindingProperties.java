/*
 * Holds one binding's Camel consumer and producer properties, which Spring Cloud Stream reads
 * through the BinderSpecificPropertiesProvider getters. Both fields start as fresh default
 * objects, so a getter returns null only if a setter was given null.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/**
 * Per-binding extended properties: consumer.* and producer.*.
 */
public class CamelBindingProperties implements BinderSpecificPropertiesProvider {

    private CamelConsumerProperties consumer = new CamelConsumerProperties();

    private CamelProducerProperties producer = new CamelProducerProperties();

    @Override
    public CamelConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(CamelConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public CamelProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(CamelProducerProperties producer) {
        this.producer = producer;
    }
}
