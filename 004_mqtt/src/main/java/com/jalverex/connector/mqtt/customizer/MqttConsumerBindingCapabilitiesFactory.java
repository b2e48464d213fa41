/*
 * Describes consumer bindings of the "mqtt" binder. create keeps only the binding name, and every
 * capabilities object it returns reports CLIENT_ACK_BY_CALLBACK_HEADER, so acknowledgment goes
 * through a callback header and not through an automatic mode.
 */
package com.jalverex.connector.mqtt.customizer;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public class MqttConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "mqtt";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties properties) {
        // A new immutable object is made for each call; properties other than the binding name are
        // ignored.
        return new MqttConsumerBindingCapabilities(properties.getBindingName());
    }

    private static final class MqttConsumerBindingCapabilities implements ConsumerBindingCapabilities {

        private final String bindingName;

        public MqttConsumerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerAckMode getAcknowledgmentMode() {
            return ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        }
    }


}
