/*
 * A Camel Processor that replaces the Struct body and the Debezium key and before-image headers
 * with JSON strings. The body converter includes the schema envelope only when schemaEnabled is
 * true; the headers are always converted without schema, and null headers become null. A null body
 * gets a JSON placeholder shaped like a normal result. Every failure is rethrown as
 * CamelExchangeException, which DebeziumRouteBuilder's onException handles.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.kafka.connect.data.Struct;

public class StructToJsonProcessor implements Processor {
    private final KafkaStructToJsonConverter converter;
    private final KafkaStructToJsonConverter converterHeaders;
    private final boolean schemaEnabled;

    public StructToJsonProcessor(String topic, boolean schemaEnabled) {
        this.schemaEnabled = schemaEnabled;
        this.converter = new KafkaStructToJsonConverter(topic, String.valueOf(this.schemaEnabled));
        // Headers never carry a schema envelope, whatever the body setting.
        this.converterHeaders = new KafkaStructToJsonConverter(topic, "false");
    }

    @Override
    public void process(Exchange exchange) throws CamelExchangeException {
        try {
            Struct body = exchange.getIn().getBody(Struct.class);
            Struct headerBefore = exchange.getIn().getHeader(ConsumerConstants.CAMEL_DEBEZIUM_BEFORE, Struct.class);
            Struct headerKey = exchange.getIn().getHeader(ConsumerConstants.CAMEL_DEBEZIUM_KEY, Struct.class);

            // convert struct headers to String:
            exchange.getIn().setHeader(ConsumerConstants.CAMEL_DEBEZIUM_BEFORE, converterHeaders.convert(headerBefore));
            exchange.getIn().setHeader(ConsumerConstants.CAMEL_DEBEZIUM_KEY, converterHeaders.convert(headerKey));

            // The placeholder matches the envelope shape, so the route's ".schema" and ".payload"
            // jq steps still get {}.
            if (body == null) {
                if (schemaEnabled) {
                    exchange.getIn().setBody("{\"payload\": {}, \"schema\": {}}");
                } else {
                    exchange.getIn().setBody("{}");
                }
                return;
            }
            String result = this.converter.convert(body);
            exchange.getIn().setBody(result);

        } catch (Exception e) {
            // Wrapping keeps the checked signature and routes any failure, including a failed type
            // conversion, to the CamelExchangeException handler.
            throw new CamelExchangeException("Error converting Body Struct To JSON String", exchange, e);
        }
    }
}
