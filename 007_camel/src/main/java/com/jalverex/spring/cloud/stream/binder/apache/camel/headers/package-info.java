@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.headers;

import org.jspecify.annotations.NullMarked;
