/*
 * Provisions MQTT destinations without contacting the broker: each destination object only returns
 * the name it was given. Producer destinations return that same name for every partition. The
 * consumer group and the binding properties play no part in the result.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.provisioning;

import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

/**
 * MQTT topics need no provisioning on the broker: destinations are the topic names as given.
 */
public class MQTTProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<MQTTConsumerProperties>, ExtendedProducerProperties<MQTTProducerProperties>> {

    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<MQTTProducerProperties> properties) {
        // ProducerDestination declares two methods, so an anonymous class is used here rather than
        // a lambda.
        return new ProducerDestination() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getNameForPartition(int partition) {
                // Every partition maps to the same topic; partition 3 of "sensors/temp" is still
                // "sensors/temp".
                return name;
            }
        };
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<MQTTConsumerProperties> properties) {
        // ConsumerDestination has the single method getName, so a lambda returning the given name
        // implements it.
        return () -> name;
    }
}
