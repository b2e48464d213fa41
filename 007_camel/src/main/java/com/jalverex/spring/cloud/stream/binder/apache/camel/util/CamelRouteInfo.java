package com.jalverex.spring.cloud.stream.binder.apache.camel.util;

/**
 * Id of a Camel route and the direct endpoint that feeds it.
 */
public record CamelRouteInfo(String routeId, String directEndpointUri) {
}
