@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.jspecify.annotations.NullMarked;
