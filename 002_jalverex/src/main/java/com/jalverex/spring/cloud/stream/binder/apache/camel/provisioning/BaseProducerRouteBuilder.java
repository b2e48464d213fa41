/*
 * Provides the shared base for Camel routes that send a Spring Cloud Stream binding's messages to
 * an endpoint. The constructor reads the binding's endpoint query map twice: once into
 * CustomProducerProperties for the file-storage options, and once as a copy with those options
 * removed. createEndpointUri joins the destination with that filtered copy through the endpoint
 * URI provider, so storage options are never placed in the Camel URI.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

public abstract class BaseProducerRouteBuilder extends RouteBuilder {

    protected final String destination;
    protected final ExtendedProducerProperties<CamelProducerProperties> extendedProducerProperties;
    protected final CamelRouteInfo camelRouteInfo;
    protected final CamelEndpointUriProvider camelEndpointUriProvider;
    protected final String bindingName;
    protected final CustomProducerProperties customQueryParams;
    protected final Map<String, String> camelStandardQueryParams;

    protected BaseProducerRouteBuilder(String destination,
                                       ExtendedProducerProperties<CamelProducerProperties> extendedProducerProperties,
                                       CamelRouteInfo camelRouteInfo,
                                       CamelEndpointUriProvider camelEndpointUriProvider) {
        this.destination = destination;
        this.extendedProducerProperties = extendedProducerProperties;
        this.camelRouteInfo = camelRouteInfo;
        this.camelEndpointUriProvider = camelEndpointUriProvider;
        this.bindingName = extendedProducerProperties.getBindingName();
        this.customQueryParams = new CustomProducerProperties(extendedProducerProperties.getExtension().getEndpoint().getQueryParameters());
        // Runs after all fields it reads are set; the result is fixed, so later edits to the
        // binding's query map do not reach createEndpointUri.
        this.camelStandardQueryParams = camelStandardQueryParams();
    }

    protected Map<String, String> getQueryParameters() {
        return extendedProducerProperties.getExtension().getEndpoint().getQueryParameters();
    }

    protected Map<String, String> getCamelStandardQueryParams() {
        // The binding's query params with the custom producer params removed.
        return this.camelStandardQueryParams;
    }
    
    protected String createEndpointUri() {
        return this.camelEndpointUriProvider.createUri(destination, camelStandardQueryParams);
    }

    /**
     * Unlike the consumer base, this runs no customizer hook, so every non-storage parameter
     * passes through unchanged.
     */
    private Map<String, String> camelStandardQueryParams() {
        // getQueryParameters() returns the raw map of query params set in the binding
        // contains custom producer params for the extended producer properties + standard query params
        Map<String, String> camelStandardQP = new HashMap<>(getQueryParameters());
        // Names in FILE_STORAGE_PARAM_NAMES match ignoring case, so any spelling of a storage
        // option is removed.
        camelStandardQP.entrySet().removeIf(
                entry -> CustomProducerProperties.FILE_STORAGE_PARAM_NAMES.stream().anyMatch(k -> k.equalsIgnoreCase(entry.getKey())));
        return camelStandardQP;
    }
}
