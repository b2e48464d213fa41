package com.jalverex.connector.sftp.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBinderBaseSchema;

/**
 * Properties for the Solace messaging binder.
 */
@RootConfigSchema(
        repeatability = RootConfigSchema.Repeatability.SINGLETON
)
public interface SolaceBinderSchema extends SolaceBinderBaseSchema {

}
