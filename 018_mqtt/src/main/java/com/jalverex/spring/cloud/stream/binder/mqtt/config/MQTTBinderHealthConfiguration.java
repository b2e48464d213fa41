package com.jalverex.spring.cloud.stream.binder.mqtt.config;

import com.jalverex.spring.cloud.stream.binder.mqtt.health.BindingsHealthContributor;
import com.jalverex.spring.cloud.stream.binder.mqtt.health.MQTTCompositeHealthContributor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Health contributor of the binder, a bean of the binder's own context, where Spring Cloud Stream
 * collects it into the "binders" health group.
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
@ConditionalOnEnabledHealthIndicator("binders")
public class MQTTBinderHealthConfiguration {

    /**
     * Created only when Spring Boot's health classes are on the class path and the "binders"
     * health indicator is enabled.
     */
    @Bean
    public MQTTCompositeHealthContributor mqttBinderHealthContributor() {
        // Starts with no children. Bindings are added to it as the binder creates them.
        return new MQTTCompositeHealthContributor(new BindingsHealthContributor());
    }
}
