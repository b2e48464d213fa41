@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.util;

import org.jspecify.annotations.NullMarked;
