package com.jalverex.connector.sftp.health;

import com.jalverex.spring.cloud.stream.binder.apache.camel.health.CamelAdditionalHealthIndicator;

import org.springframework.boot.health.contributor.Health;

/**
 * {@link CamelAdditionalHealthIndicator} implementation adding camel component details to the binder health.
 * TODO Implement SFTP health status retrieval logic for additional health info.
 */
public class SFtpCamelAdditionalHealthIndicator implements CamelAdditionalHealthIndicator  {
    /**
     * Returns the same builder it was given, so the caller can keep chaining; the Camel details go
     * under the single key "camel" as a nested health entry.
     */
    @Override
    public Health.Builder healthCheck(Health.Builder builder) {
        // TODO Get camel SFTP component health status and health details to add for additional binder health info
        Health.Builder camelComponentBuilder = new Health.Builder();
        String healthKey = "some health key";
        String healthInfo = "health info for health key";
        // The nested entry is always reported as up, whatever the SFTP component state is.
        camelComponentBuilder.withDetail(healthKey, healthInfo).up();
        builder.withDetail("camel", camelComponentBuilder.build());
        return builder;
    }
}
