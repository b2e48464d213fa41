/*
 * Adds the binder health indicator bean only when Spring Boot's HealthIndicator class is on the
 * classpath and the "binders" health indicator is enabled.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.config;

import com.jalverex.spring.cloud.stream.binder.apache.camel.health.CamelAdditionalHealthIndicator;
import com.jalverex.spring.cloud.stream.binder.apache.camel.health.CamelHealthIndicator;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelBinderProperties;

import org.apache.camel.CamelContext;
import org.apache.camel.spring.boot.actuate.health.CamelHealthCheckConfigurationProperties;
import org.jspecify.annotations.Nullable;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Health indicator configuration for the binder's health indicator
 */
@Configuration
@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
@ConditionalOnEnabledHealthIndicator("binders")
public class CamelBinderHealthConfiguration {


    /**
     * Builds the indicator, which configures Camel's health check registry once, in its
     * constructor. An optional CamelAdditionalHealthIndicator bean is attached so it can adjust
     * the root result on every health call.
     */
    @Bean
    public CamelHealthIndicator camelBinderHealthIndicator(CamelContext camelContext,
                                                           CamelBinderProperties binderProperties,
                                                           CamelHealthCheckConfigurationProperties healthProperties,
                                                           @Nullable CamelAdditionalHealthIndicator additionalCamelHealthCheck) {
        CamelHealthIndicator healthIndicator = new CamelHealthIndicator(camelContext, binderProperties, healthProperties);
        if (additionalCamelHealthCheck != null) {
            healthIndicator.setAdditionalHealthChecks(additionalCamelHealthCheck);
        }
        return healthIndicator;

    }
}
