/*
 * Binds per-binding binder settings under the sqlservercdc prefix: getBindings returns the map the
 * base class fills, while getDefaultsPrefix and getExtendedPropertiesEntryClass tell Spring Cloud
 * Stream where shared defaults live and which class each binding entry binds to.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.sqlservercdc")
public class CamelExtendedBindingProperties extends AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

    /**
     * Prefix of CamelConsumerProperties' default consumer path, so those defaults and this prefix
     * stay in step.
     */
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.sqlservercdc.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, CamelBindingProperties> getBindings() {
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return CamelBindingProperties.class;
    }
}
