/*
 * Reports the health of a Camel route fed by a Debezium MongoDB endpoint by running the Debezium
 * MongoDB connector's configuration validation against that endpoint's settings. Each instance is
 * tied to one route id and placed in the mongo group. Each call looks the route up and rebuilds
 * the Debezium configuration from the endpoint. A VALID result maps to up, and anything else maps
 * to down with per-property messages.
 */
package com.jalverex.microintegration.cdc.mongodb;

import io.debezium.config.Configuration;
import io.debezium.connector.mongodb.MongoDbConnector;
import io.debezium.rest.model.ValidationResults;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.component.debezium.mongodb.DebeziumMongodbEndpoint;
import org.apache.camel.component.debezium.mongodb.configuration.MongoDbConnectorEmbeddedDebeziumConfiguration;
import org.apache.camel.health.HealthCheckResultBuilder;
import org.apache.camel.impl.health.AbstractHealthCheck;
import org.apache.kafka.common.config.Config;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDbHealthCheck extends AbstractHealthCheck {

  private static final Logger log = LoggerFactory.getLogger(MongoDbHealthCheck.class);
  private final String routeId;

  public MongoDbHealthCheck(CamelContext context, String routeId) {
    // For route id orders the check id becomes consumer:orders. The equals and hashCode methods
    // add routeId to the base comparison.
    super("mongo", "consumer:" + routeId);
    this.routeId = routeId;
    super.setCamelContext(context);
    super.setEnabled(true);
  }

  @Override
  protected void doCall(HealthCheckResultBuilder builder, Map<String, Object> map) {
    log.debug("Evaluating MongoDbHealthCheck for route: {}", routeId);
    builder.detail("mongodb.connection", getCamelContext().getName());
    Endpoint endpoint = getCamelContext().getRoute(routeId).getEndpoint();
    if (endpoint instanceof DebeziumMongodbEndpoint mongodbEndpoint) {
      MongoDbConnectorEmbeddedDebeziumConfiguration routeConfig =
          mongodbEndpoint.getConfiguration();
      Configuration debeziumConfig =
          Configuration.from(routeConfig.createDebeziumConfiguration().asProperties());
      Map<String, String> debeziumConfigMap = debeziumConfig.asMap();

      // Modify properties if needed for validation
      debeziumConfigMap.put("mongodb.poll.interval.ms", "10000");
      debeziumConfigMap.put("mongodb.server.selection.timeout.ms", "10000");

      MongoDbConnector connector = new MongoDbConnector();
      connector.initialize(null);
      Config configResult = connector.validate(debeziumConfigMap);
      ValidationResults validationResults = new ValidationResults(configResult);

      if (validationResults.status == ValidationResults.Status.VALID) {
        builder.up();
      } else {
        builder.down();
        // Each failing property name maps to its validation message in the reported details.
        builder.details(
            (Map) validationResults.validationResults.stream()
                .collect(Collectors.toMap(e -> e.property, e -> e.message)));
      }
    } else {
      // An endpoint of any other type yields unknown rather than down.
      builder.unknown();
      log.warn("Endpoint is not DebeziumMongoDbEndpoint for route: {}", routeId);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (!super.equals(other)) {
      return false;
    }
    return Objects.equals(routeId, ((MongoDbHealthCheck) other).routeId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), routeId);
  }
}
