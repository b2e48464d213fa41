/*
 * Exposes consumer and producer settings for each binding, read under the cosmosdb prefix, with
 * shared defaults read from a separate default prefix.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.cosmosdb")
public class CamelExtendedBindingProperties
		extends AbstractExtendedBindingProperties<CamelConsumerProperties, CamelProducerProperties, CamelBindingProperties> {

	/**
	 * CamelConsumerProperties reads its defaults under this prefix plus ".consumer".
	 */
	protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.cosmosdb.default";

	@Override
	public String getDefaultsPrefix() {
		return DEFAULTS_PREFIX;
	}

	@Override
	public Map<String, CamelBindingProperties> getBindings() {
		// Returns the inherited bindings map instead of keeping a separate field.
		return this.doGetBindings();
	}

	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		// Each map value is created as this type.
		return CamelBindingProperties.class;
	}
}
