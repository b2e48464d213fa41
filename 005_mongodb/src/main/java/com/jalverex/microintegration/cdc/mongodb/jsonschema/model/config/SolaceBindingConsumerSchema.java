/*
 * Root schema for consumer binding settings on the messaging side. Every property is inherited
 * from its base interface, and none are added here.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBindingConsumerBaseSchema;

@RootConfigSchema()
public interface SolaceBindingConsumerSchema extends SolaceBindingConsumerBaseSchema{

}
