@NullMarked
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import org.jspecify.annotations.NullMarked;
