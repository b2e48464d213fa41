package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.storage.SolaceLvqOffsetBackingStore;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.debezium.mongodb.DebeziumMongodbEndpointUriFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

/**
 * Turns binding properties into debezium-mongodb endpoint query parameters. The parameter map is
 * computed once in the constructor from a copy of the binding's query parameters, so a bad
 * destination fails at provisioning and the binding's own map is left as given.
 */
public abstract class BaseConsumerRouteBuilder extends RouteBuilder {
    /**
     * The endpoint's own option names; any other key would make Camel reject the endpoint.
     */
    private static final Set<String> VALID_DEBEZIUM_PARAMS = new DebeziumMongodbEndpointUriFactory().propertyNames();
    private static final String ADDITIONAL_PROPERTIES = "additionalProperties.";

    protected final String destination;
    protected final String group;
    protected final ExtendedConsumerProperties<CamelConsumerProperties> properties;
    protected final CamelRouteInfo camelRouteInfo;
    protected final CamelRouteInfo camelErrorRouteInfo;
    protected final CamelEndpointUriProvider camelEndpointUriProvider;
    protected final String bindingName;
    private final Map<String, String> camelStandardQueryParams;

    protected BaseConsumerRouteBuilder(
            String destination,
            String group,
            ExtendedConsumerProperties<CamelConsumerProperties> properties,
            CamelRouteInfo camelRouteInfo,
            CamelRouteInfo camelErrorRouteInfo,
            CamelEndpointUriProvider camelEndpointUriProvider) {
        this.destination = destination;
        this.group = group;
        this.camelRouteInfo = camelRouteInfo;
        this.camelErrorRouteInfo = camelErrorRouteInfo;
        this.camelEndpointUriProvider = camelEndpointUriProvider;
        this.properties = properties;
        this.bindingName = properties.getBindingName();
        this.camelStandardQueryParams = camelStandardQueryParams();
    }

    protected String getDebeziumEndpointUri() {
        return camelEndpointUriProvider.createUri("debezium-mongodb:" + bindingName, camelStandardQueryParams);
    }

    private Map<String, String> camelStandardQueryParams() {
        // Keys are matched ignoring case, as Camel matches endpoint options.
        Map<String, String> queryParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        queryParameters.putAll(properties.getExtension().getEndpoint().getQueryParameters());
        if (this.destination == null || this.destination.isEmpty()) {
            throw new IllegalArgumentException("destination must be specified");
        }
        // The destination is a ";"-separated list of database.collection entries (regular
        // expressions, so "inventory.*" works); it always replaces any given include list.
        List<String> collections = new ArrayList<>();
        for (String collection : this.destination.split(";")) {
            collection = collection.trim();
            if (!collection.contains(".")) {
                throw new IllegalArgumentException(String.format("The destination '%s' is not in a valid " +
                        "format. It must include the database and collection separated by a dot, for example " +
                        "'databaseName.collectionName' or a pattern like 'inventory.*'", collection));
            }
            collections.add(collection);
        }
        queryParameters.put("collectionIncludeList", String.join(",", collections));
        queryParameters.remove("collectionExcludeList");

        /* following parameters must be set to desired defaults, overriding user inputs */
        queryParameters.put("offsetStorage", SolaceLvqOffsetBackingStore.class.getName());
        queryParameters.put("tombstonesOnDelete", "false");
        // Kafka offset storage settings are not used with the Solace offset store
        queryParameters.remove("offsetStorageTopic");
        queryParameters.remove("offsetStoragePartitions");
        queryParameters.remove("offsetStorageReplicationFactor");
        queryParameters.remove("offsetStorageFileName");

        /* Default the topic prefix to the binding name and the snapshot mode to no_data */
        queryParameters.putIfAbsent("topicPrefix", this.bindingName);
        queryParameters.putIfAbsent("snapshotMode", "no_data");

        // "t" skips truncate events. When skipDeleteEvents is set (the default), "d" adds deletes.
        boolean skipDeleteEvents = !"false".equalsIgnoreCase(queryParameters.remove("skipDeleteEvents"));
        queryParameters.putIfAbsent("skippedOperations", skipDeleteEvents ? "t,d" : "t");

        /* SSL settings of the schema that are not endpoint options */
        if ("false".equalsIgnoreCase(queryParameters.remove("mongodbSslValidateHostname"))) {
            queryParameters.putIfAbsent("mongodbSslInvalidHostnameAllowed", "true");
        }
        putSslProperty(queryParameters, "mongodbSslKeystore", "mongodb.ssl.keystore");
        putSslProperty(queryParameters, "mongodbSslKeystoreType", "mongodb.ssl.keystore.type");
        putSslProperty(queryParameters, "mongodbSslKeystorePassword", "mongodb.ssl.keystore.password");
        putSslProperty(queryParameters, "mongodbSslTruststore", "mongodb.ssl.truststore");
        putSslProperty(queryParameters, "mongodbSslTruststoreType", "mongodb.ssl.truststore.type");
        putSslProperty(queryParameters, "mongodbSslTruststorePassword", "mongodb.ssl.truststore.password");

        // 'additionalProperties.' keys are free Debezium properties, not endpoint options; the
        // sqlserver driver and schema history ones never apply here.
        queryParameters.keySet().removeIf(key -> {
            boolean valid = key.startsWith(ADDITIONAL_PROPERTIES)
                    ? !key.startsWith(ADDITIONAL_PROPERTIES + "driver.")
                            && !key.startsWith(ADDITIONAL_PROPERTIES + "schema.history.internal.")
                    : VALID_DEBEZIUM_PARAMS.stream().anyMatch(key::equalsIgnoreCase);
            if (!valid) {
                log.warn("Unknown parameter: {}", key);
            }
            return !valid;
        });
        return queryParameters;
    }

    /**
     * Moves a non-blank schema SSL setting to the Debezium property of the same meaning; a file
     * URI becomes a plain path.
     */
    private static void putSslProperty(Map<String, String> queryParameters, String key, String debeziumProperty) {
        String value = queryParameters.remove(key);
        if (value != null && !value.isBlank()) {
            queryParameters.put(ADDITIONAL_PROPERTIES + debeziumProperty,
                    value.startsWith("file:") ? Path.of(URI.create(value)).toString() : value);
        }
    }
}
