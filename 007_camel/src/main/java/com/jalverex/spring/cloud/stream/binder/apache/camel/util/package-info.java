@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.util;

import org.jspecify.annotations.NullMarked;
