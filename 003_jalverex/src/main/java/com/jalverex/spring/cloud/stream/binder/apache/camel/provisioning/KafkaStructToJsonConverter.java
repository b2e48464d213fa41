/*
 * Turns a Kafka Connect Struct into a UTF-8 JSON string using Kafka's JsonConverter, which is
 * configured once in the constructor. When schemas.enable is "true", the output is JsonConverter's
 * envelope with "schema" and "payload" fields; otherwise it is the bare value.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.DecimalFormat;
import org.apache.kafka.connect.json.JsonConverter;

public class KafkaStructToJsonConverter {
    private final JsonConverter converter;
    private final String topic;

    public KafkaStructToJsonConverter(String topic, String schemaEnable) {
        this.topic = topic;
        this.converter = new JsonConverter();
        Map<String, String> configs = Map.of(
                "schemas.enable", schemaEnable,
                "decimal.format", DecimalFormat.NUMERIC.name());
        // The false argument configures the converter for record values, not keys. NUMERIC makes
        // decimals come out as JSON numbers rather than encoded bytes.
        this.converter.configure(configs, false);
    }

    public String convert(Struct struct) {
        // A null Struct gives null, and callers pass this straight on as a header value.
        if (struct == null) {
            return null;
        }

        byte[] converted = this.converter.fromConnectData(this.topic, struct.schema(), struct);
        return new String(converted, StandardCharsets.UTF_8);
    }
}
