package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.core.Ordered;

/**
 * Asked once per consumer binding of a workflow at startup; the interceptors it returns run on
 * every consumed message in ascending {@link #getOrder()} order.
 */
public interface ConsumerBindingMessageInterceptorFactory extends Ordered {

    /**
     * Returns an interceptor for the binding, or null when this factory does not apply to it.
     */
    @Nullable ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties consumerProperties);
}
