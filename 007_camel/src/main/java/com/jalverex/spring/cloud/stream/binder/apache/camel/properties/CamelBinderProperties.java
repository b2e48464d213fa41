/*
 * Binder-wide settings under spring.cloud.stream.camel.binder; the class declares no properties.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.camel.binder")
public class CamelBinderProperties {
}
