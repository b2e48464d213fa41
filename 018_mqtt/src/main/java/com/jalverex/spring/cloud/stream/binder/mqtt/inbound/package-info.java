@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.inbound;

import org.jspecify.annotations.NullMarked;
