/*
 * Binds extended binding properties under the pgcdc prefix, pairing the consumer and producer
 * property types for this binder.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.pgcdc")
public class CamelExtendedBindingProperties
        extends AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

    /**
     * Values under this prefix act as defaults that apply to every binding.
     */
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.pgcdc.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, CamelBindingProperties> getBindings() {
        // Overridden only to expose the inherited binding map typed as CamelBindingProperties.
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        // Tells the framework which class holds each binding entry's consumer and producer
        // sections.
        return CamelBindingProperties.class;
    }

}
