/*
 * Binds per-binding extended consumer and producer settings found under the mongocdc prefix.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.mongocdc")
public class CamelExtendedBindingProperties
        extends AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

    /**
     * Defaults prefix, nested under the class prefix; settings here act as defaults for every
     * binding.
     */
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.mongocdc.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, CamelBindingProperties> getBindings() {
        // Delegates to the superclass map, so configuration binding and readers share one
        // instance.
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        // Entry type the superclass uses for each binding.
        return CamelBindingProperties.class;
    }

}
