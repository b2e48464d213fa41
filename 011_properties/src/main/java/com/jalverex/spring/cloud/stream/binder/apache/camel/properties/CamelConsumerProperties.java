/*
 * Binds default consumer settings; it adds no fields, so all come from CamelCommonProperties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.mongocdc.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {
}
