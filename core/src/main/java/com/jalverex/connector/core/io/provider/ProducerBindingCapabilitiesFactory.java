package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ProducerProperties;

/**
 * Declares what the producer bindings of one binder type can do.
 */
public interface ProducerBindingCapabilitiesFactory {

    String getBinderType();

    /**
     * Builds the capabilities of one binding from its producer properties.
     */
    ProducerBindingCapabilities create(ProducerProperties properties);
}
