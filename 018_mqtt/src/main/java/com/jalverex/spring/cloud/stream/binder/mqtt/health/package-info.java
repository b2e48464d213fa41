@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.health;

import org.jspecify.annotations.NullMarked;
