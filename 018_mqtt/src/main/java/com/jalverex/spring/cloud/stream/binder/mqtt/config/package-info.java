@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.config;

import org.jspecify.annotations.NullMarked;
