/*
 * Registers the beans that plug MongoDB change-data-capture into the connector framework. One
 * attaches a MongoDbHealthCheck to each Camel inbound endpoint's route. One supplies the
 * header-mapping interceptor factory. One is a validator that rejects an XML source payload type
 * when the first consumer binding uses the mongocdc binder.
 */
package com.jalverex.microintegration.cdc.mongodb;

import com.jalverex.conector.cdc.customizer.MongoDBConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.CamelInboundChannelAdapter;

import org.apache.camel.CamelContext;
import org.apache.camel.health.HealthCheckRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.config.ConsumerEndpointCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

@Configuration
public class ConnectorConfigs {

  private static final Logger log = LoggerFactory.getLogger(ConnectorConfigs.class);

  @Bean(name = "camelConsumerEndpointCustomizer")
  public ConsumerEndpointCustomizer<CamelInboundChannelAdapter>
      camelConsumerEndpointCustomizer() {
    // Runs once per inbound endpoint. The route id taken from the endpoint's destination becomes
    // both the health check's id suffix and the route it looks up on each call.
    return (endpoint, destinationName, group) -> {
      CamelContext camelContext = endpoint.getCamelContext();
      String routeId = endpoint.getConsumerDestination().getCamelRouteInfo().routeId();

      log.info("Registering MongoDbHealthCheck for route: {}", routeId);
      MongoDbHealthCheck mongoDbHealthCheck = new MongoDbHealthCheck(camelContext, routeId);

      HealthCheckRegistry hcr =
          camelContext.getCamelContextExtension().getContextPlugin(HealthCheckRegistry.class);

      // Without a HealthCheckRegistry plugin in the Camel context, the customizer only logs a
      // warning and the binding goes on without a health check.
      if (hcr != null) {
        hcr.register(mongoDbHealthCheck);
        log.info("MongoDbHealthCheck registered successfully.");
      } else {
        log.warn("HealthCheckRegistry is not available. MongoDbHealthCheck was not registered.");
      }
    };
  }

  @Bean
  public MongoDBConsumerBindingMessageInterceptorFactory
      mongoDBConsumerBindingMessageInterceptorFactory() {
    return new MongoDBConsumerBindingMessageInterceptorFactory();
  }

  @Bean
  public ConfigurationValidation getValidator() {
    return (consumerBindings, workflowProperties, producerBindings) -> {
      // Only the first consumer binding decides the check. The content type must equal
      // application/xml exactly to be rejected; every other type passes.
      if (consumerBindings.get(0).getBinderType().equals("mongocdc")) {
        MimeType mimeType = workflowProperties.getTransform().getSourcePayload().getContentType();
        if (MimeTypeUtils.APPLICATION_XML.equals(mimeType)) {
          throw new IllegalArgumentException("mongocdc does not support XML content type for producers");
        }
      }
    };
  }
}
