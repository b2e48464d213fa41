package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import org.apache.camel.Message;

// Hook that lets a caller adjust a Camel Message; the customizer decides what (if anything)
// to mutate — body, headers, or both.
@FunctionalInterface
public interface CamelMessageCustomizer {

    /**
     * Mutate {@code message} in place. Anything not modified is passed through unchanged.
     *
     * @param message the Camel Message to customize
     */
    void customize(Message message);
}
