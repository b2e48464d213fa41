/*
 * Supplies consumer capabilities for camel bindings; each one holds its binding name and reports
 * automatic acknowledgement.
 */
package com.jalverex.connector.sftp.customizer;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

/**
 * A {@link ConsumerBindingCapabilitiesFactory} that describes the capabilities of the SFTP consumer binding.
 */
public class SFtpConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        // Ties this factory to the camel binder.
        return "camel";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties properties) {
        return new SFtpConsumerBindingCapabilities(properties);
    }

    private static final class SFtpConsumerBindingCapabilities implements ConsumerBindingCapabilities {

        private final String bindingName;

        public SFtpConsumerBindingCapabilities(ConsumerProperties properties) {
            // The name is captured once at creation; later changes to the properties are not seen.
            bindingName = properties.getBindingName();
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerAckMode getAcknowledgmentMode() {
            // Fixed for every binding, with no dependence on the properties.
            return ConsumerAckMode.AUTO_ACK;
        }
    }

}
