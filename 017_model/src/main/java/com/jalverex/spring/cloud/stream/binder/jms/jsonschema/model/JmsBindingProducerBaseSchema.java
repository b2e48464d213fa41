/*
 * Producer counterpart of the consumer base schema: it extends the core producer fields with a
 * destination type mapped to the producer destination-type property, defaulting to UNKNOWN. Unlike
 * the consumer version, no schema conditions depend on this choice.
 */
package com.jalverex.spring.cloud.stream.binder.jms.jsonschema.model;

import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * This interface defines all the producer settings available to most JMS providers.
 */
public interface JmsBindingProducerBaseSchema extends JmsBindingProducerCoreBaseSchema {

    @Schema(title = "Destination Type",
            description = "Select TOPIC or QUEUE when the destination name is known, otherwise use UNKNOWN for a JNDI lookup",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.jms.bindings.{{core.bindingId}}.producer.destination-type")
    default DestinationType getDestinationType() {
        return DestinationType.UNKNOWN;
    }
}
