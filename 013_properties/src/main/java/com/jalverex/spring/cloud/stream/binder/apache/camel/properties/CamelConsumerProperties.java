/*
 * Binds consumer defaults from the cosmosdb default consumer prefix and adds nothing to the
 * inherited common properties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.cosmosdb.default.consumer")
public class CamelConsumerProperties extends CamelCommonProperties {
}
