/*
 * Runtime-retained type annotation holding a list of SchemaCondition entries, which can only
 * appear nested inside it.
 */
package com.jalverex.connector.core.jsonschema.annotation.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SchemaConditions {

    SchemaCondition[] value();
}
