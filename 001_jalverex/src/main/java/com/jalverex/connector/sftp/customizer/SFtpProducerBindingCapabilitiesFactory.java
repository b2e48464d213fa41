/*
 * Supplies producer capabilities for camel bindings. Each one holds its binding name, reports
 * synchronous acknowledgement and returns a payload data type policy.
 */
package com.jalverex.connector.sftp.customizer;

import com.jalverex.connector.core.io.provider.PayloadDataType;
import com.jalverex.connector.core.io.provider.PayloadDataTypePolicy;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ProducerProperties;

/**
 * A {@link ProducerBindingCapabilitiesFactory} that describes the capabilities of the SFTP producer binding.
 */
public class SFtpProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {

    @Override
    public String getBinderType() {
        // Ties this factory to the camel binder.
        return "camel";
    }

    @Override
    public ProducerBindingCapabilities create(ProducerProperties properties) {
        // Only the binding name is taken from the properties; everything else is fixed.
        return new SFtpProducerBindingCapabilities(properties.getBindingName());
    }

    private static final class SFtpProducerBindingCapabilities implements ProducerBindingCapabilities {

        private final String bindingName;

        private SFtpProducerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ProducerAckMode getAcknowledgmentMode() {
            // The same for every binding.
            return ProducerAckMode.SYNC;
        }

        @Override
        public PayloadDataTypePolicy payloadDataTypePolicy() {
            // A new policy is built on each call, from narrowAllTo with STRING and keep with
            // BINARY.
            return PayloadDataTypePolicy.narrowAllTo(PayloadDataType.STRING)
                    .keep(PayloadDataType.BINARY)
                    .build();
        }
    }
}
