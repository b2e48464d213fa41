package com.jalverex.connector.sftp.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBindingProducerBaseSchema;

/**
 * Properties for the Solace messaging binding producer.
 */
@RootConfigSchema
public interface SolaceBindingProducerSchema extends SolaceBindingProducerBaseSchema {
}
