/*
 * Registers the MQTT message channel binder as a bean only when the context has no other Binder
 * bean. It also binds the binder and extended binding properties and imports the health
 * configuration. The binder is built from the binder properties, a new provisioning provider and
 * an optional composite health contributor. It then receives the extended binding properties
 * before it is returned.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.config;

import com.jalverex.spring.cloud.stream.binder.mqtt.MQTTMessageChannelBinder;
import com.jalverex.spring.cloud.stream.binder.mqtt.health.MQTTCompositeHealthContributor;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTBinderProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTExtendedBindingProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.provisioning.MQTTProvisioningProvider;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({MQTTExtendedBindingProperties.class, MQTTBinderProperties.class})
@Import(MQTTBinderHealthConfiguration.class)
public class MQTTBinderAutoConfiguration {
    // The health contributor parameter is nullable, so Spring injects null when none exists and
    // the binder is built without health reporting.
    @Bean
    MQTTMessageChannelBinder mqttMessageChannelBinder(
            MQTTBinderProperties binderProperties,
            MQTTExtendedBindingProperties extendedBindingProperties,
            @Nullable MQTTCompositeHealthContributor binderHealthContributor) {
        // Each call creates its own provisioning provider, so nothing is shared with other beans.
        MQTTMessageChannelBinder messageChannelBinder =
                new MQTTMessageChannelBinder(binderProperties, new MQTTProvisioningProvider(), binderHealthContributor);
        // Set before returning so the binder has per-binding extended properties before the
        // container starts using it.
        messageChannelBinder.setExtendedBindingProperties(extendedBindingProperties);
        return messageChannelBinder;
    }
}
