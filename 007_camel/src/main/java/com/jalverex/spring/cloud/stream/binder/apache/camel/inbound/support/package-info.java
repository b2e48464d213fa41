/**
 * Types in this package are non-null unless marked otherwise (JSpecify).
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.support;

import org.jspecify.annotations.NullMarked;
