/*
 * Composite health contributor with one child per binding name. addBindingContributor registers
 * the children, and Spring Boot's health support reads them through getContributor and stream.
 * Adding a second contributor under the same name replaces the first.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.health;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthContributors;

/**
 * One child per binding, keyed by binding name; the binder adds them as it creates the bindings.
 */
public class BindingsHealthContributor implements CompositeHealthContributor {

    /**
     * ConcurrentHashMap allows bindings to be added while health is being read; stream then
     * iterates weakly consistently, in no fixed order.
     */
    private final Map<String, HealthContributor> contributors = new ConcurrentHashMap<>();

    public void addBindingContributor(String bindingName, HealthContributor contributor) {
        this.contributors.put(bindingName, contributor);
    }

    @Override
    public @Nullable HealthContributor getContributor(String name) {
        // Returns null for a name that has not been added.
        return this.contributors.get(name);
    }

    @Override
    public Stream<HealthContributors.Entry> stream() {
        return this.contributors.entrySet().stream().map(e -> new HealthContributors.Entry(e.getKey(), e.getValue()));
    }
}
