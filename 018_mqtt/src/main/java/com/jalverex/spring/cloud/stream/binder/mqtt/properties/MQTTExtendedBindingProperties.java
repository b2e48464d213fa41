/*
 * Binds per-binding MQTT settings under "spring.cloud.stream.mqtt" and stores them in the map kept
 * by the inherited base class. The overrides tell the base class where the shared defaults live
 * and which type to create for each binding entry.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.mqtt")
public class MQTTExtendedBindingProperties extends AbstractExtendedBindingProperties<MQTTConsumerProperties, MQTTProducerProperties, MQTTBindingProperties> {

    /**
     * Matches the consumer defaults prefix, since "spring.cloud.stream.mqtt.default.consumer" sits
     * under this prefix.
     */
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.mqtt.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    /**
     * Exposes the inherited binding map with the MQTT entry type, keyed by binding name.
     */
    public Map<String, MQTTBindingProperties> getBindings() {
        return doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return MQTTBindingProperties.class;
    }

}
