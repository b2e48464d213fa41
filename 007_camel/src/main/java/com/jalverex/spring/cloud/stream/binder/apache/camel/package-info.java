@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel;

import org.jspecify.annotations.NullMarked;
