/*
 * Binds consumer settings under the default consumer prefix and adds nothing to the inherited
 * common Camel properties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.camel.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {

}
