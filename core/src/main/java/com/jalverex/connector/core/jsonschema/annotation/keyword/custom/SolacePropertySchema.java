package com.jalverex.connector.core.jsonschema.annotation.keyword.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the configuration property a schema method describes, with its visibility and sensitivity.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SolacePropertySchema {

    /**
     * The only element without a default, so every use must name the property.
     */
    String configurationProperty();

    SolaceSchemaVisibility visibility() default SolaceSchemaVisibility.VISIBLE;

    SolaceSchemaSensitivity sensitivity() default SolaceSchemaSensitivity.NONE;
}
