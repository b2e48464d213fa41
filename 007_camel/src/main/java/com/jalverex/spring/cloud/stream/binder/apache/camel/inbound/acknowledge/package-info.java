/**
 * Makes every type in this package non-null by default (JSpecify).
 */
@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.inbound.acknowledge;

import org.jspecify.annotations.NullMarked;
