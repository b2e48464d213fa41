/*
 * Describes, as annotated getters, the consumer settings form for a JMS binding, adding a
 * destination type to the destination and binder fields inherited from the core consumer schema.
 * Each getter's annotations supply schema keywords and the Spring Cloud Stream property the value
 * maps to, with the binding id filling the {{core.bindingId}} token. The nested condition
 * interfaces act as tests on the chosen destination type, and TypeAnnotations carries the rules
 * that add the durable subscription name when those tests match.
 */
package com.jalverex.spring.cloud.stream.binder.jms.jsonschema.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.jalverex.connector.core.jsonschema.annotation.condition.SchemaCondition;
import com.jalverex.connector.core.jsonschema.annotation.condition.SchemaConditions;
import com.jalverex.connector.core.jsonschema.annotation.keyword.custom.SolacePropertySchema;
import com.jalverex.spring.cloud.stream.binder.jms.util.DestinationType;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * This interface defines all the consumer settings available to most JMS providers.
 */
public interface JmsBindingConsumerBaseSchema extends JmsBindingConsumerCoreBaseSchema {

    /**
     * JsonUnwrapped flattens TypeAnnotations into this object, so its condition annotations attach
     * to the consumer schema itself rather than to a nested property.
     */
    @JsonUnwrapped
    TypeAnnotations getTypeAnnotations();

    @Schema(title = "Destination Type",
            description = "Select TOPIC or QUEUE to specify the known destination, otherwise use UNKNOWN for a JNDI lookup.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    @SolacePropertySchema(configurationProperty = "spring.cloud.stream.jms.bindings.{{core.bindingId}}.consumer.destination-type")
    default DestinationType getDestinationType() {
        // UNKNOWN is the default, so a consumer left at the default is offered the optional
        // durable subscription name described on TypeAnnotations.
        return DestinationType.UNKNOWN;
    }

    /**
     * The durable subscription name is offered for TOPIC and UNKNOWN destinations and required for TOPIC.
     */
    @SchemaConditions({
            // With TOPIC or UNKNOWN the first rule defines the property, and only TOPIC also
            // matches the second rule that makes it required; so QUEUE gets no field, UNKNOWN an
            // optional one and TOPIC a mandatory one.
            @SchemaCondition(ifOneOf = {
                    OnConditionTopicDestinationType.class,
                    OnConditionUnknownDestinationType.class
            }, thenAllOf = JmsBindingConsumerCoreBaseSchema.DefinePropertyDurableSubscriptionName.class),
            @SchemaCondition(ifAllOf = OnConditionTopicDestinationType.class,
                    thenAllOf = JmsBindingConsumerCoreBaseSchema.DefineRequiredPropertyDurableSubscriptionName.class)
    })
    interface TypeAnnotations {
    }

    /**
     * Matches only when the destination type equals TOPIC; the getter reuses the parent's name so
     * the constraint targets that same property.
     */
    interface OnConditionTopicDestinationType {
        @Schema(allowableValues = "TOPIC")
        DestinationType getDestinationType();

    }

    /**
     * Same test as above, matching only UNKNOWN.
     */
    interface OnConditionUnknownDestinationType {
        @Schema(allowableValues = "UNKNOWN")
        DestinationType getDestinationType();
    }
}
