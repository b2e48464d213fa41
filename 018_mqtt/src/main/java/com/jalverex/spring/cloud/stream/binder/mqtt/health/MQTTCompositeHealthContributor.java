/*
 * Exposes one named child health contributor, "bindings", as a composite for health reporting.
 * Lookup by name and streaming both return the same bindings contributor, which is fixed at
 * construction. The map exists only to feed stream() with its single entry in insertion order.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.health;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthContributors;

public class MQTTCompositeHealthContributor implements CompositeHealthContributor {
    private static final String COMPONENT_BINDINGS = "bindings";

    private final BindingsHealthContributor bindingsHealthContributor;
    /**
     * Filled once in the constructor and never changed, so stream() always yields exactly one
     * entry.
     */
    private final Map<String, HealthContributor> contributors = new LinkedHashMap<>();

    public MQTTCompositeHealthContributor(BindingsHealthContributor bindingsHealthContributor) {
        this.bindingsHealthContributor = bindingsHealthContributor;
        contributors.put(COMPONENT_BINDINGS, this.bindingsHealthContributor);
    }

    @Override
    public @Nullable HealthContributor getContributor(String name) {
        // Only "bindings" resolves; any other name, such as "producer", returns null rather than
        // throwing.
        return switch (name) {
            case COMPONENT_BINDINGS -> this.bindingsHealthContributor;
            default -> null;
        };
    }

    @Override
    public Stream<HealthContributors.Entry> stream() {
        return contributors.entrySet().stream().map(e -> new HealthContributors.Entry(e.getKey(), e.getValue()));
    }

    /**
     * Returns the same instance that stream() and getContributor expose.
     */
    public BindingsHealthContributor getBindingsHealthContributor() {
        return this.bindingsHealthContributor;
    }
}
