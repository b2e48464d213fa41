@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.provider;

import org.jspecify.annotations.NullMarked;
