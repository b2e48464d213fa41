package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ConsumerProperties;

/**
 * Declares what the consumer bindings of one binder type can do.
 */
public interface ConsumerBindingCapabilitiesFactory {

    String getBinderType();

    /**
     * Builds the capabilities of one binding from its consumer properties.
     */
    ConsumerBindingCapabilities create(ConsumerProperties properties);
}
