@NullMarked
package com.jalverex.spring.cloud.stream.binder.jms.config.tibcoems;

import org.jspecify.annotations.NullMarked;
