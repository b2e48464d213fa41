package com.jalverex.connector.core.customizer;

import org.jspecify.annotations.Nullable;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.core.Ordered;

/**
 * Asked once per producer binding of a workflow at startup; the interceptors it returns run on
 * every message before it is published, in ascending {@link #getOrder()} order.
 */
public interface ProducerBindingMessageInterceptorFactory extends Ordered {

    /**
     * Returns an interceptor for the binding, or null when this factory does not apply to it.
     */
    @Nullable ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties producerProperties);
}
