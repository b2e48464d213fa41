/*
 * Binds consumer defaults under the awss3.default.consumer prefix, adding nothing to the inherited
 * common properties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.awss3.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {

}
