package com.jalverex.connector.core.jsonschema.annotation.support;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a schema interface as a root of the configuration schema; a singleton root is configured
 * once, a repeatable one once per binding or workflow.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface RootConfigSchema {

    /**
     * When omitted the root is REPEATABLE; SINGLETON must be set for a root configured once.
     */
    Repeatability repeatability() default Repeatability.REPEATABLE;

    enum Repeatability {
        SINGLETON,
        REPEATABLE
    }
}
