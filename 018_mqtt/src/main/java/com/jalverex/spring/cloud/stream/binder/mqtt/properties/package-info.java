@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.properties;

import org.jspecify.annotations.NullMarked;
