/*
 * Builds the default producer route. It reads the binding's direct endpoint under the route id
 * from camelRouteInfo and sends each exchange to the destination endpoint, whose URI the provider
 * builds from the destination and the binding's query parameters. The route is created stopped, as
 * ProducerRouteBuilder requires.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

/**
 * Hands every exchange sent to the binding's direct endpoint to the destination endpoint.
 */
public class DefaultProducerRouteBuilder implements ProducerRouteBuilder {

    @Override
    public RouteBuilder configureRoute(String destination,
                                       ExtendedProducerProperties<CamelProducerProperties> properties,
                                       CamelRouteInfo camelRouteInfo,
                                       CamelEndpointUriProvider camelEndpointUriProvider) {
        // With the default provider, a destination that already has a query gets '&'. For example,
        // "log:out?level=INFO" with {showBody=false} gives
        // "log:out?level=INFO&showBody=RAW{false}".
        String uri = camelEndpointUriProvider.createUri(destination, properties.getExtension().getEndpoint().getQueryParameters());
        return new RouteBuilder() {
            @Override
            public void configure() {
                // the outbound handler starts and stops the route itself
                from(camelRouteInfo.directEndpointUri()).routeId(camelRouteInfo.routeId()).autoStartup(false).to(uri);
            }
        };
    }
}
