package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Builds the Camel routes of a consumer binding. The route feeding the binding must have the id
 * and end at the direct endpoint of camelRouteInfo, and must not start by itself.
 */
public interface ConsumerRouteBuilder {

    /**
     * The destination and the properties' endpoint query parameters go through
     * camelEndpointUriProvider to form the endpoint URI.
     */
    RouteBuilder configureRoute(String destination, String group,
                                ExtendedConsumerProperties<CamelConsumerProperties> properties,
                                CamelRouteInfo camelRouteInfo, CamelRouteInfo camelErrorRouteInfo,
                                CamelEndpointUriProvider camelEndpointUriProvider);

    /**
     * Defaults to true. An implementation overrides it to switch itself off.
     */
    default boolean isEnabled() {
        return true;
    }
}
