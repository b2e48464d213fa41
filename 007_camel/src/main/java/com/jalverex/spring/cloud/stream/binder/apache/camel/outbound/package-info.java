/**
 * Sets JSpecify non-null as the default for this package's types.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.outbound;

import org.jspecify.annotations.NullMarked;
