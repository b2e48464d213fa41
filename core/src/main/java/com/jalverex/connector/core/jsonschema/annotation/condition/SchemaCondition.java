package com.jalverex.connector.core.jsonschema.annotation.condition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If the configuration matches one (or all) of the given schemas, it must match all of the
 * {@code thenAllOf} schemas. Used only inside {@link SchemaConditions}.
 */
@Target({})
@Retention(RetentionPolicy.RUNTIME)
public @interface SchemaCondition {

    // The empty @Target means this annotation can only appear as a value inside another
    // annotation.
    Class<?>[] ifOneOf() default {};

    Class<?>[] ifAllOf() default {};

    Class<?>[] thenAllOf() default {};
}
