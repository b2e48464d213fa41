package com.jalverex.spring.boot.autoconfigure;

import com.solacesystems.jcsmp.JCSMPProperties;

import org.jspecify.annotations.Nullable;

/**
 * Builds client session properties from {@link SolaceJavaProperties}; a plain class, not an
 * auto-configuration.
 */
public class SolaceJavaAutoConfiguration {

    /**
     * The properties are null unless {@code camel-binder.checkpoint.solace.*} is set; the
     * in-memory client of the stubs module needs none of them.
     */
    public SolaceJavaAutoConfiguration(@Nullable SolaceJavaProperties properties) {
    }

    public JCSMPProperties getJCSMPProperties() {
        return new JCSMPProperties();
    }
}
