@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.config;

import org.jspecify.annotations.NullMarked;
