/*
 * Binds per-binding extended settings under spring.cloud.stream.awss3 for Spring Cloud Stream,
 * typing consumer, producer and binding entries with the Camel property classes. The inherited
 * base keeps the binding map, and defaults come from the awss3.default prefix.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.awss3")
public class CamelExtendedBindingProperties extends
		AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

	/**
	 * CamelConsumerProperties binds this prefix plus ".consumer".
	 */
	protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.awss3.default";

	@Override
	public String getDefaultsPrefix() {
		return DEFAULTS_PREFIX;
	}

	@Override
	public Map<String, CamelBindingProperties> getBindings() {
		// Delegates to the base class's doGetBindings.
		return doGetBindings();
	}

	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		// Names the class that holds each binding entry.
		return CamelBindingProperties.class;
	}
}
