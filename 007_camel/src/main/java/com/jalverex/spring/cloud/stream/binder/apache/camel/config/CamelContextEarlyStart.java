package com.jalverex.spring.cloud.stream.binder.apache.camel.config;

import org.apache.camel.CamelContext;
import org.springframework.context.SmartLifecycle;

/**
 * Starts the application's CamelContext before the first binding starts. camel-spring-boot starts
 * it only on ContextRefreshedEvent, after the bindings, and the binder's routes can be started only
 * in a started context. Each program that uses the binder registers it in its CamelConfig.
 */
public class CamelContextEarlyStart implements SmartLifecycle {

    private final CamelContext camelContext;

    public CamelContextEarlyStart(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    @Override
    public void start() {
        // Only starts a context that is not already running, so a context started elsewhere is
        // left as it is.
        if (!camelContext.isStarted()) {
            camelContext.start();
        }
    }

    /**
     * Does nothing; stopping the context stays with camel-spring-boot.
     */
    @Override
    public void stop() {
    }

    @Override
    public boolean isRunning() {
        // Follows the context, so Spring does not call start() again once the context runs.
        return camelContext.isStarted();
    }

    // Before the output bindings (Integer.MIN_VALUE + 1000) and the input bindings.
    @Override
    public int getPhase() {
        // Lower phases start first and stop last; +500 comes before +1000.
        return Integer.MIN_VALUE + 500;
    }
}
