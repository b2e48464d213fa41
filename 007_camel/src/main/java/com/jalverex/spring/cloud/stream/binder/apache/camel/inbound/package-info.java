/**
 * Declares JSpecify non-null as this package's default for all types.
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound;

import org.jspecify.annotations.NullMarked;
