package com.jalverex.spring.cloud.stream.binder.apache.camel.provider;

import java.util.Map;

/**
 * Builds the Camel endpoint URI of a binding from its destination and query parameters.
 */
public interface CamelEndpointUriProvider {
    /**
     * Called by the route builders with the binding's destination and its endpoint query
     * parameters.
     */
    String createUri(String destination, Map<String, String> queryParameters);
}
