/*
 * Prepares Debezium MongoDB exchanges for the binder: the key header, and the before-image header
 * when it is a Struct, are replaced by the output of a shared converter, and a missing body
 * becomes "{}". Any failure is rethrown as CamelExchangeException, the type the MongoDB route's
 * error clause logs.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.kafka.connect.data.Struct;

public class StructToJsonProcessor implements Processor {

    /**
     * One converter instance is shared by every exchange this processor handles.
     */
    private final KafkaStructToJsonConverter converterHeaders = new KafkaStructToJsonConverter("topic", "false");

    @Override
    public void process(Exchange exchange) throws CamelExchangeException {
        try {
            String body = exchange.getIn().getBody(String.class);
            // MongoDB gives the before-image as a JSON String, which is kept as it is.
            Object headerBefore = exchange.getIn().getHeader("CamelDebeziumBefore");
            Struct headerKey = exchange.getIn().getHeader("CamelDebeziumKey", Struct.class);

            // Only a Struct before-image is converted, and any other value is left untouched.
            if (headerBefore instanceof Struct struct) {
                exchange.getIn().setHeader("CamelDebeziumBefore", converterHeaders.convert(struct));
            }
            exchange.getIn().setHeader("CamelDebeziumKey", converterHeaders.convert(headerKey));

            // Missing body (e.g. delete events) is replaced with an empty JSON object
            if (body == null) {
                body = "{}";
                exchange.getIn().setBody(body);
            }
        } catch (Exception e) {
            // Wrapping every failure in this one type lets the route's CamelExchangeException
            // handler catch it.
            throw new CamelExchangeException("Error converting Body Struct To JSON String", exchange, e);
        }

    }

}
