@NullMarked
package com.jalverex.spring.cloud.stream.binder.mqtt.provisioning;

import org.jspecify.annotations.NullMarked;
