package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates isAsync() and setAsync() for the boolean property.
 */
@Getter
@Setter
public class CamelProducerProperties extends CamelCommonProperties {

    /**
     * Sends to the route without waiting for it; the outcome goes to the publish acknowledgment
     * callback.
     */
    private boolean async = false;
}
