/**
 * Types in this package are non-null unless explicitly marked nullable.
 */
@NullMarked
package com.jalverex.connector.mqtt.jsonschema.model.config;

import org.jspecify.annotations.NullMarked;
