/*
 * Reports Camel health to Spring Boot. Construction configures Camel's HealthCheckRegistry from
 * the Camel health properties. Each health() call runs all Camel checks and sorts the results by
 * their check id: "context" goes to the root, "route:" and "consumer:" ids are grouped per
 * binding, "producer:" ids go under producers, and everything else goes under registry. Any DOWN
 * result makes the root DOWN. An optional additional check may then replace the root builder
 * before the grouped details are attached.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.health;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelBinderProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheck;
import org.apache.camel.health.HealthCheckHelper;
import org.apache.camel.health.HealthCheckRegistry;
import org.apache.camel.health.HealthCheckRepository;
import org.apache.camel.spring.boot.actuate.health.CamelHealthCheckConfigurationProperties;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.boot.health.contributor.Status;

public class CamelHealthIndicator implements HealthIndicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(CamelHealthIndicator.class);

    private static final String ROUTES = "routes";
    private static final String PRODUCERS = "producers";
    private static final String CONSUMERS = "consumers";
    private static final String REGISTRY = "registry";

    private final CamelContext camelContext;

    private @Nullable CamelAdditionalHealthIndicator additionalHealthCheck;

    private static final String ROUTE_PREFIX = "route:";
    private static final String CONSUMER_PREFIX = "consumer:";
    private static final String PRODUCER_PREFIX = "producer:";


    /**
     * Configuration happens once, here, so later property changes are not applied to the registry.
     */
    public CamelHealthIndicator(CamelContext camelContext, CamelBinderProperties binderProperties, CamelHealthCheckConfigurationProperties healthProperties) {
        this.camelContext = camelContext;
        init(healthProperties);
    }

    private void init(CamelHealthCheckConfigurationProperties config) {
        // Only an explicit false skips setup; a null enabled flag still configures the registry.
        if (config.getEnabled() != null && !config.getEnabled()) {
            // health check is disabled
            return;
        }

        HealthCheckRegistry hcr = camelContext.getCamelContextExtension()
                .getContextPlugin(HealthCheckRegistry.class);
        // With no registry plugin there is nothing to configure; the warning appears only when
        // health was explicitly enabled.
        if (hcr == null) {
            if (config.getEnabled() != null && config.getEnabled()) {
                LOGGER.warn("Cannot find HealthCheckRegistry from classpath. Add camel-health to classpath.");
            }
            return;
        }
        hcr.setId("camel-spring-boot");
        if (config.getEnabled() != null) {
            hcr.setEnabled(config.getEnabled());
        }
        if (config.getExcludePattern() != null) {
            hcr.setExcludePattern(config.getExcludePattern());
        }
        if (config.getExposureLevel() != null) {
            hcr.setExposureLevel(config.getExposureLevel());
        }
        if (config.getInitialState() != null) {
            // The configured initial state is turned into a HealthCheck.State with Camel's type
            // converter.
            hcr.setInitialState(camelContext.getTypeConverter().convertTo(HealthCheck.State.class, config.getInitialState()));
        }

        // The context check is resolved and registered only when the registry ended up enabled.
        if (hcr.isEnabled()) {
            HealthCheck hc = (HealthCheck) hcr.resolveById("context");
            if (hc != null) {
                hcr.register(hc);
            }
        }

        // Each of the four repositories is set up the same way; a null flag leaves that
        // repository's own setting as it is.
        configureRepository(hcr, ROUTES, config.getRoutesEnabled());
        configureRepository(hcr, PRODUCERS, config.getProducersEnabled());
        configureRepository(hcr, CONSUMERS, config.getConsumersEnabled());
        configureRepository(hcr, REGISTRY, config.getRegistryEnabled());
    }

    private static void configureRepository(HealthCheckRegistry hcr, String name, @Nullable Boolean enabled) {
        if (!hcr.isEnabled()) {
            return;
        }

        // Prefers a repository already registered under the name and otherwise resolves it by id.
        // Because orElse takes a value, resolveById is evaluated even when the repository exists.
        HealthCheckRepository hc = hcr.getRepository(name)
                .orElse((HealthCheckRepository) hcr.resolveById(name));
        if (hc == null) {
            return;
        }
        if (enabled != null) {
            hc.setEnabled(enabled);
        }

        hcr.register(hc);
    }

    @Override
    public Health health() {
        LOGGER.debug("Performing health check");

        return doHealthCheck();
    }

    private enum HealthCheckType {
        CONTEXT,
        ROUTE,
        CONSUMER,
        PRODUCER,
        REGISTRY
    }

    /**
     * The exact id "context" is checked first. For example, "route:in/orders" maps to ROUTE, and
     * an id with none of the prefixes, such as "bean-x", maps to REGISTRY.
     */
    private static HealthCheckType getHealthCheckType(String id) {
        if ("context".equals(id)) {
            return HealthCheckType.CONTEXT;
        } else if (id.startsWith(ROUTE_PREFIX)) {
            return HealthCheckType.ROUTE;
        } else if (id.startsWith(CONSUMER_PREFIX)) {
            return HealthCheckType.CONSUMER;
        } else if (id.startsWith(PRODUCER_PREFIX)) {
            return HealthCheckType.PRODUCER;
        }
        return HealthCheckType.REGISTRY;
    }


    /**
     * Starts UP and keeps one Binding per binding id. Those bindings are emitted as details only
     * when build() is called, so they must all be added first.
     */
    private static class BindingHealthBuilder extends Health.Builder {

        private final Map<String, Binding> bindings = new HashMap<>();

        BindingHealthBuilder() {
            up();
        }

        @Override
        public Health build() {
            bindings.forEach((id, binding) -> withDetail(id, binding.build()));
            return super.build();
        }

        void addBindingItem(String path, Health item) {
            // Strips the prefix before grouping. For example, "consumer:in/orders" becomes path
            // "in/orders" with binding id "orders".
            HealthCheckType healthCheckType = getHealthCheckType(path);
            if (healthCheckType == HealthCheckType.CONSUMER) {
                path = path.substring(CONSUMER_PREFIX.length());
            } else if (healthCheckType == HealthCheckType.ROUTE) {
                path = path.substring(ROUTE_PREFIX.length());
            }
            String bindingId = getBindingId(path);
            // Paths without a "/" produce no binding id and are dropped from the bindings detail.
            // Their DOWN status still reached the root in doHealthCheck.
            if (bindingId == null) {
                return;
            }
            Binding binding = bindings.computeIfAbsent(bindingId, k -> new Binding());
            binding.addItem(healthCheckType, path, item);
            // A DOWN item marks both its binding and this whole bindings group DOWN.
            if (item.getStatus().equals(Status.DOWN)) {
                down();
            }
        }

        /**
         * Returns the last segment, so "a/b/c" gives "c". A trailing slash, as in "a/", yields one
         * segment because split drops trailing empty strings, so the result is null.
         */
        private @Nullable String getBindingId(String id) {
            String[] strings = id.split("/");
            if (strings.length <= 1) {
                return null;
            }
            return strings[strings.length - 1];
        }
    }

    /**
     * One binding's health, with route and consumer results keyed by their prefix-stripped path;
     * any DOWN item makes the binding DOWN.
     */
    private static class Binding extends Health.Builder {

        private final Map<String, Health> routes = new HashMap<>();
        private final Map<String, Health> consumers = new HashMap<>();

        Binding() {
            up();
        }

        @Override
        public Health build() {
            // Both maps are always attached, even when empty.
            withDetail(ROUTES, routes);
            withDetail(CONSUMERS, consumers);
            return super.build();
        }

        void addItem(HealthCheckType healthCheckType, String path, Health item) {
            if (healthCheckType == HealthCheckType.ROUTE) {
                routes.put(path, item);
            } else if (healthCheckType == HealthCheckType.CONSUMER) {
                consumers.put(path, item);
            }
            if (item.getStatus().equals(Status.DOWN)) {
                down();
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected Health doHealthCheck() {
        // Runs every Camel health check that is currently registered and enabled.
        Collection<HealthCheck.Result> camelHealth = HealthCheckHelper.invoke(camelContext);
        Health.Builder rootBuilder = new Health.Builder().up();
        BindingHealthBuilder bindingBuilder = new BindingHealthBuilder();
        Health.Builder registryBuilder = new Health.Builder().up();
        Health.Builder producerBuilder = new Health.Builder().up();


        for (HealthCheck.Result item : camelHealth) {
            Map<String, Object> details = item.getDetails();
            Object idObj = details.get("check.id");
            // Results without a String "check.id" detail are skipped entirely and cannot turn the
            // root DOWN.
            if (!(idObj instanceof String id)) {
                continue;
            }
            HealthCheckType healthCheckType = getHealthCheckType(id);

            // The status code is the Camel state's name, such as UP, DOWN or UNKNOWN. Only DOWN
            // changes any builder's status.
            Health itemHealth = new Health.Builder().withDetails(details).status(item.getState().toString()).build();
            if (Status.DOWN.equals(itemHealth.getStatus())) {
                rootBuilder.down();
            }
            switch (healthCheckType) {
                case CONTEXT -> rootBuilder.withDetail(id, itemHealth);
                case ROUTE, CONSUMER -> bindingBuilder.addBindingItem(id, itemHealth);
                case PRODUCER -> {
                    producerBuilder.withDetail(id, itemHealth);
                    if (Status.DOWN.equals(itemHealth.getStatus())) {
                        producerBuilder.down();
                    }
                }
                case REGISTRY -> {
                    registryBuilder.withDetail(id, itemHealth);
                    if (Status.DOWN.equals(itemHealth.getStatus())) {
                        registryBuilder.down();
                    }
                }
            }
        }
        // The hook runs after the loop but before the grouped details are attached. Context
        // details and a DOWN status set above survive only if it returns the same builder or
        // carries them over.
        if (additionalHealthCheck != null) {
            rootBuilder = additionalHealthCheck.healthCheck(rootBuilder);
        }
        // The binding, producer and registry groups are attached to whichever builder is now the
        // root.
        rootBuilder.withDetail("bindings", bindingBuilder.build());
        rootBuilder.withDetail(PRODUCERS, producerBuilder.build());
        rootBuilder.withDetail(REGISTRY, registryBuilder.build());
        Health health = rootBuilder.build();
        LOGGER.debug("Performed camel binder health check: current health: {}", health.getStatus());
        return health;
    }

    public void setAdditionalHealthChecks(CamelAdditionalHealthIndicator additionalHealthCheck) {
        this.additionalHealthCheck = additionalHealthCheck;
    }
}
