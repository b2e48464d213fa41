/*
 * Builds the producer side of a binding: one route reads from the binding's direct endpoint and
 * sends each message unchanged to the single target URI computed by the base class.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

public class JsonFileProducerRouteBuilder extends BaseProducerRouteBuilder {

	public JsonFileProducerRouteBuilder(String destination,
                                        ExtendedProducerProperties<CamelProducerProperties> extendedProducerProperties,
                                        CamelRouteInfo camelRouteInfo,
                                        CamelEndpointUriProvider camelEndpointUriProvider) {
        super(destination, extendedProducerProperties, camelRouteInfo, camelEndpointUriProvider);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void configure() {
        // The route is defined with autoStartup(false), so messages reach the target only after
        // the route is started by its id.
        String targetEndpointUri = super.createEndpointUri();

        from(camelRouteInfo.directEndpointUri())
                .routeId(camelRouteInfo.routeId())
                .autoStartup(false)
                .to(targetEndpointUri); // Only one destination here
    }
}
