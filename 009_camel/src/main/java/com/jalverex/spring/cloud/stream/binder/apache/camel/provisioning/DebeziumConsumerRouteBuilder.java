/*
 * Factory that gives the binder a Debezium-backed Camel RouteBuilder for a consumer binding. Each
 * call creates a new DebeziumRouteBuilder, whose constructor computes and validates the endpoint
 * parameters.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

public class DebeziumConsumerRouteBuilder implements ConsumerRouteBuilder {
    public RouteBuilder configureRoute(
            String destination,
            String group,
            ExtendedConsumerProperties<CamelConsumerProperties> properties,
            CamelRouteInfo camelRouteInfo,
            CamelRouteInfo camelErrorRouteInfo,
            CamelEndpointUriProvider camelEndpointUriProvider) {
        // An invalid or empty destination throws IllegalArgumentException from this constructor
        // call, before any route exists.
        return new DebeziumRouteBuilder(destination, group, properties, camelRouteInfo, camelErrorRouteInfo,
                camelEndpointUriProvider);
    }
}
