/*
 * Binds consumer defaults under the pgcdc default consumer prefix and adds nothing to the shared
 * common properties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.pgcdc.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {

}
