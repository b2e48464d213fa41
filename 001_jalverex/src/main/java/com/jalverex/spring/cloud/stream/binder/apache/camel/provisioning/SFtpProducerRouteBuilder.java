/*
 * Builds the producer route for a binding. Messages arrive on the binding's direct endpoint, go
 * through AllInOneProcessor and are sent to an SFTP endpoint. The query parameters are used two
 * ways: the full map feeds CustomProducerProperties, and a filtered copy holding only known SFTP
 * options, with key-file paths normalized, builds the endpoint URI.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.spring.cloud.stream.binder.apache.camel.FileUtils;
import com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants;
import com.jalverex.spring.cloud.stream.binder.apache.camel.file.producer.processor.AllInOneProcessor;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;

public class SFtpProducerRouteBuilder implements ProducerRouteBuilder {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Passed to every AllInOneProcessor this builder creates.
	 */
	private final SolaceLvqPubSub solaceLVQResumePubSub;

	public SFtpProducerRouteBuilder(SolaceLvqPubSub solaceLVQResumePubSub) {
		this.solaceLVQResumePubSub = solaceLVQResumePubSub;
	}

	@Override
	public RouteBuilder configureRoute(
		String destination,
		ExtendedProducerProperties<CamelProducerProperties> properties,
		CamelRouteInfo camelRouteInfo,
		CamelEndpointUriProvider camelEndpointUriProvider) {
		CamelProducerProperties camelProducerProperties = properties.getExtension();
		final Map<String, String> queryParameters = camelProducerProperties.getEndpoint().getQueryParameters();
		// Only the filtered map reaches the URI; the custom settings travel through
		// customProducerProperties instead.
		final Map<String, String> camelStandardQueryParams = this.camelStandardQueryParams(queryParameters);
		final String endpointUri = camelEndpointUriProvider.createUri(
			destination,
			camelStandardQueryParams
		);
		final CustomProducerProperties customProducerProperties =
			new CustomProducerProperties(queryParameters);

		String bindingName = properties.getBindingName();

		return new RouteBuilder() {
			@Override
			public void configure() {
				// autoStartup(false) leaves starting the route to whoever owns it, by its route
				// id.
				from(camelRouteInfo.directEndpointUri())
					.routeId(camelRouteInfo.routeId())
					.autoStartup(false)
					.process(new AllInOneProcessor(getContext(), customProducerProperties, solaceLVQResumePubSub, bindingName))
					.to(endpointUri)
					.end();
			}
		};
	}

	/**
	 * Works on a copy, so the caller's map is left unchanged. Custom names are dropped silently
	 * and unknown names are dropped with a warning; both checks ignore case. Example: a custom key
	 * spelled in different case is still removed, without a warning.
	 */
	private Map<String, String> camelStandardQueryParams(Map<String, String> queryParameters) {
		Map<String, String> camelStandardQueryParams = new HashMap<>(queryParameters);

		// Remove any custom query params we use in addition to the Camel ones
		camelStandardQueryParams.entrySet().removeIf(entry -> CustomProducerProperties.CUSTOM_PARAM_NAMES.stream().anyMatch(k -> k.equalsIgnoreCase(entry.getKey())));

		// Remove any unknown Camel query params
		camelStandardQueryParams.entrySet().removeIf(entry -> {
			if (ConsumerConstants.validSFTPParams.stream().noneMatch(k -> k.equalsIgnoreCase(entry.getKey()))) {
				log.warn("Unknown parameter: {}", entry.getKey());
				return true;
			}
			return false;
		});

		//Handle "privateKeyFile" query param if present
		if (camelStandardQueryParams.containsKey("privateKeyFile")) {
			// containsKey is case-sensitive while the filters above are not. A key spelled
			// "PrivateKeyFile" survives filtering but is passed on without normalization.
			camelStandardQueryParams.compute("privateKeyFile", (k, privateKeyFileUri) -> FileUtils.normalizePath(privateKeyFileUri));
		}

		//Handle "knownHostsFile" query param if present
		if (camelStandardQueryParams.containsKey("knownHostsFile")) {
			camelStandardQueryParams.compute("knownHostsFile", (k, knownHostsFileUri) -> FileUtils.normalizePath(knownHostsFileUri));
		}

		// Read-only view, so the map given to createUri cannot be changed through it.
		return Collections.unmodifiableMap(camelStandardQueryParams);
	}
}
