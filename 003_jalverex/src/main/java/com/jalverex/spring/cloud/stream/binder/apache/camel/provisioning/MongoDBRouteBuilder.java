/*
 * Builds the consumer route that reads MongoDB change events from the Debezium endpoint URI
 * supplied by the base class and forwards them to this binding's direct endpoint. Each event
 * passes through StructToJsonProcessor, which turns the key and before-image headers into JSON and
 * fills in an empty body, before it reaches the output endpoint. When a CamelExchangeException is
 * raised, the exchange headers are logged and routing stops.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

public class MongoDBRouteBuilder extends BaseConsumerRouteBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(MongoDBRouteBuilder.class);

    public MongoDBRouteBuilder(
        String destination,
        String group,
        ExtendedConsumerProperties<CamelConsumerProperties> properties,
        CamelRouteInfo camelRouteInfo,
        CamelRouteInfo camelErrorRouteInfo,
        CamelEndpointUriProvider camelEndpointUriProvider
    ) {
        super(destination, group, properties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider);
    }

    @Override
    public void configure() throws Exception {
        String routeId = this.camelRouteInfo.routeId();
        String outputEndpoint = this.camelRouteInfo.directEndpointUri();
        onException(CamelExchangeException.class)
            .handled(false)
            .process(exchange -> {
                // The headers are copied into a new HashMap, so the removal below leaves the
                // exchange's own headers unchanged.
                Map<String, Object> headers = new HashMap<>(exchange.getIn().getHeaders());
                // The raw before-image header is dropped from this copy so it does not appear in
                // the error log line below.
                headers.remove("CamelDebeziumBefore");

                // SLF4J logs the caught exception, given after the argument for the only
                // placeholder, with its stack trace.
                LOG.error("Error processing exchange: Headers: {}", headers, exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class));
            })
            .stop();
        String inputEndpoint = super.getDebeziumEndpointUri();

        from(inputEndpoint)
                .routeId(routeId)
                .autoStartup(false)
                .process(new StructToJsonProcessor())
                .to(outputEndpoint);
    }
}
