package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

/**
 * Builds the Camel routes of a producer binding. The route must read the direct endpoint of
 * camelRouteInfo, carry its id and not start by itself.
 */
public interface ProducerRouteBuilder {

    /**
     * The returned builder's route must send what arrives at camelRouteInfo's direct endpoint on
     * to the destination URI.
     */
    RouteBuilder configureRoute(String destination,
                                ExtendedProducerProperties<CamelProducerProperties> properties,
                                CamelRouteInfo camelRouteInfo,
                                CamelEndpointUriProvider camelEndpointUriProvider);

    /**
     * Defaults to true. An implementation overrides it to switch itself off.
     */
    default boolean isEnabled() {
        return true;
    }
}
