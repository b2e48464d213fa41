/*
 * Builds the default consumer route. The route reads the destination endpoint, whose URI the
 * provider builds from the destination and the binding's query parameters, and passes each
 * exchange to the binding's direct endpoint under the route id from camelRouteInfo. The route is
 * created stopped, as ConsumerRouteBuilder requires.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Reads the destination endpoint and hands every exchange to the binding's direct endpoint.
 */
public class DefaultConsumerRouteBuilder implements ConsumerRouteBuilder {

    @Override
    public RouteBuilder configureRoute(String destination, String group,
                                       ExtendedConsumerProperties<CamelConsumerProperties> properties,
                                       CamelRouteInfo camelRouteInfo, CamelRouteInfo camelErrorRouteInfo,
                                       CamelEndpointUriProvider camelEndpointUriProvider) {
        // The URI is built once, when configureRoute runs, so a provider error surfaces here
        // rather than when Camel adds the route. With the default provider, "timer:tick" and
        // {period=1000} give "timer:tick?period=RAW{1000}".
        String uri = camelEndpointUriProvider.createUri(destination, properties.getExtension().getEndpoint().getQueryParameters());
        return new RouteBuilder() {
            @Override
            public void configure() {
                // the inbound adapter starts the route itself
                from(uri).routeId(camelRouteInfo.routeId()).autoStartup(false).to(camelRouteInfo.directEndpointUri());
            }
        };
    }
}
