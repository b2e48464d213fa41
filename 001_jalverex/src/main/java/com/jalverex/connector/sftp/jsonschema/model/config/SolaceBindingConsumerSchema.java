package com.jalverex.connector.sftp.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBindingConsumerBaseSchema;

/**
 * Properties for the Solace messaging binding consumer.
 */
@RootConfigSchema
public interface SolaceBindingConsumerSchema extends SolaceBindingConsumerBaseSchema {

}
