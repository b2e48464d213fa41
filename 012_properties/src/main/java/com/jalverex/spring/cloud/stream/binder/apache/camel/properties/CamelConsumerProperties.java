/*
 * Holds consumer defaults bound under the default consumer prefix; it declares no fields,
 * inheriting CamelCommonProperties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.sqlservercdc.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {

}
