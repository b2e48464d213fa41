// Stand-in written for this project: it replaces the maker's session auto-configuration, which can't be used here.
package com.jalverex.spring.boot.autoconfigure;

import com.solacesystems.jcsmp.JCSMPProperties;

import org.jspecify.annotations.Nullable;

/**
 * Stand-in for the maker's session auto-configuration: a plain class, not an auto-configuration,
 * whose session properties are empty because the in-memory client of this module uses none.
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
