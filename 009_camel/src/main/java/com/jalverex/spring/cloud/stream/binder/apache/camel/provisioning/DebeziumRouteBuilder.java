/*
 * Defines the Camel route for one consumer binding. Change events come from the debezium-sqlserver
 * endpoint, StructToJsonProcessor turns their Struct body and headers into JSON strings, and the
 * result goes to the binding's direct endpoint. With payloadSchemaEnabled, jq splits the envelope
 * so the schema travels in the cdc_after_schema header and the payload becomes the body.
 * Conversion failures reach the onException handler, which logs them and stops the exchange.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.model.RouteDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.CAMEL_DEBEZIUM_BEFORE;
import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.CDC_AFTER_SCHEMA;

public class DebeziumRouteBuilder extends BaseConsumerRouteBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(DebeziumRouteBuilder.class);

    public DebeziumRouteBuilder(
            String destination,
            String group,
            ExtendedConsumerProperties<CamelConsumerProperties> properties,
            CamelRouteInfo camelRouteInfo,
            CamelRouteInfo camelErrorRouteInfo,
            CamelEndpointUriProvider camelEndpointUriProvider) {
        super(destination, group, properties, camelRouteInfo, camelErrorRouteInfo, camelEndpointUriProvider);

    }

    @Override
    public void configure() throws Exception {
        // Both values come from CamelRouteInfo. The route id is the handle used to start the
        // route, because autoStartup is off.
        final String routeId = this.camelRouteInfo.routeId();
        final String outputEndpoint = this.camelRouteInfo.directEndpointUri();

        // Removes the before-image header from a copy so the error log omits it. The exception stays
        // unhandled and the exchange stops.
        onException(CamelExchangeException.class)
                .handled(false)
                .process(debeziumExchange -> {
                    Map<String, Object> headers = new HashMap<>(debeziumExchange.getIn().getHeaders());
                    headers.remove(CAMEL_DEBEZIUM_BEFORE);
                    // The exception is the last argument with no matching placeholder, so SLF4J
                    // logs it with its stack trace.
                    LOG.error("Error processing exchange: Headers: {}",
                            headers, debeziumExchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class));
                })
                .stop();

        // The inherited URI already carries the forced defaults and the filtered parameters
        // computed in the constructor.
        String inputEndpoint = super.getDebeziumEndpointUri();
        final RouteDefinition camelRouteDefinition = from(inputEndpoint)
                .routeId(routeId)
                .autoStartup(false)
                .process(new StructToJsonProcessor("topic-name", customQueryParams.getPayloadSchemaEnabled()));

        if (customQueryParams.getPayloadSchemaEnabled()) {
            // For a body {"schema":{...},"payload":{...}}, the header receives the schema text and
            // the body becomes the payload text. For a null event body, the processor's
            // placeholder makes both equal {}.
            camelRouteDefinition
                    .setHeader(CDC_AFTER_SCHEMA).jq(".schema")
                    .convertHeaderTo(CDC_AFTER_SCHEMA, String.class)
                    .setBody().jq(".payload")
                    .convertBodyTo(String.class)
                    .to(outputEndpoint);
        } else {
            // Without schemas, the body is already the bare JSON value and is forwarded unchanged.
            camelRouteDefinition.to(outputEndpoint);
        }
    }
}
