/*
 * Supplies the producer route for file-storage destinations: configureRoute ignores any file type
 * and always returns a JsonFileProducerRouteBuilder built from the destination, producer
 * properties, route info and endpoint URI provider.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

public class FileStorageProducerRouteBuilder implements ProducerRouteBuilder {

  @Override
  public RouteBuilder configureRoute(
      String destination,
      ExtendedProducerProperties<CamelProducerProperties> extendedProducerProperties,
      CamelRouteInfo camelRouteInfo,
      CamelEndpointUriProvider camelEndpointUriProvider) {
    // A new builder is created on each call, so each binding gets its own instance.
    return new JsonFileProducerRouteBuilder(
        destination,
        extendedProducerProperties,
        camelRouteInfo,
        camelEndpointUriProvider
    );
  }
}
