@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt;

import org.jspecify.annotations.NullMarked;
