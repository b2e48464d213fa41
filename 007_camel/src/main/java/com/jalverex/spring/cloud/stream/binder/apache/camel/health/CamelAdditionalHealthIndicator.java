/*
 * A callback that gets the root health builder on each check; whatever builder it returns replaces
 * the root builder.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.health;

import org.springframework.boot.health.contributor.Health;

public interface CamelAdditionalHealthIndicator {
    Health.Builder healthCheck(Health.Builder builder);
}
