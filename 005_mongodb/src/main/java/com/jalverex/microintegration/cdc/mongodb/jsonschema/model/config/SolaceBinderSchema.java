/*
 * Singleton root schema for binder-level messaging settings. It adds no properties and takes every
 * property from the base interface it extends.
 */
package com.jalverex.microintegration.cdc.mongodb.jsonschema.model.config;

import com.jalverex.connector.core.jsonschema.annotation.support.RootConfigSchema;
import com.jalverex.connector.core.jsonschema.model.binder.solace.SolaceBinderBaseSchema;

@RootConfigSchema(repeatability = RootConfigSchema.Repeatability.SINGLETON)
public interface SolaceBinderSchema extends SolaceBinderBaseSchema{

}
