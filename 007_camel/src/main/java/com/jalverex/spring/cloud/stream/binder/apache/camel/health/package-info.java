@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.health;

import org.jspecify.annotations.NullMarked;
