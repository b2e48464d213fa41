/*
 * Exposes Camel binder settings under spring.cloud.stream.camel to Spring Cloud Stream.
 * Per-binding entries are typed as CamelBindingProperties, and the defaults prefix points the
 * framework to the shared consumer and producer defaults.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.camel")
public class CamelExtendedBindingProperties
        extends AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.camel.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, CamelBindingProperties> getBindings() {
        // Returns the bindings map held by the superclass, typed to the Camel binding entry class.
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        // Tells the framework which type to create for each entry in the bindings map.
        return CamelBindingProperties.class;
    }
}
