@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.inbound.support;

import org.jspecify.annotations.NullMarked;
