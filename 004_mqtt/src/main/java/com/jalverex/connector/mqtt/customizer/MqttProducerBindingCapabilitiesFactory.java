/*
 * Describes producer bindings of the "mqtt" binder. create reads the async flag from the binding's
 * MQTT extension properties to choose the acknowledgment mode and stores it with the binding name.
 * Each capabilities object also reports a payload policy that narrows payload data types to STRING
 * while keeping BINARY.
 */
package com.jalverex.connector.mqtt.customizer;

import com.jalverex.connector.core.io.provider.PayloadDataType;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;

public class MqttProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {

    @Override
    public String getBinderType() {
        return "mqtt";
    }

    @Override
    public ProducerBindingCapabilities create(ProducerProperties properties) {

        // The binder hands over extended MQTT properties, so the plain type is narrowed. Other
        // property types would throw ClassCastException on getExtension.
        @SuppressWarnings("unchecked")
        ExtendedProducerProperties<MQTTProducerProperties> extendedProperties = (ExtendedProducerProperties<MQTTProducerProperties>) properties;
        // Example: with isAsync true the mode is ASYNC_BY_CALLBACK_HEADER, and with false it is
        // SYNC; the mode is fixed when create runs.
        ProducerBindingCapabilities.ProducerAckMode ackMode = extendedProperties.getExtension().isAsync() ? ProducerBindingCapabilities.ProducerAckMode.ASYNC_BY_CALLBACK_HEADER : ProducerBindingCapabilities.ProducerAckMode.SYNC;
        return new MqttProducerBindingCapabilities(properties.getBindingName(), ackMode);
    }

    private static final class MqttProducerBindingCapabilities implements ProducerBindingCapabilities {

        private final String bindingName;
        private final ProducerAckMode producerAckMode;

        private MqttProducerBindingCapabilities(String bindingName, ProducerAckMode producerAckMode) {
            this.bindingName = bindingName;
            this.producerAckMode = producerAckMode;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ProducerAckMode getAcknowledgmentMode() {
            return producerAckMode;
        }

        @Override
        public PayloadDataTypePolicy payloadDataTypePolicy() {
            // A new policy is built on every call; BINARY is kept as it is and every other data
            // type is narrowed to STRING.
            return PayloadDataTypePolicy.narrowAllTo(PayloadDataType.STRING)
                    .keep(PayloadDataType.BINARY)
                    .build();
        }
    }

}
