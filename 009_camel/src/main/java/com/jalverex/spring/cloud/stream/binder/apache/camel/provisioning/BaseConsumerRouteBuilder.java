/*
 * Base for Camel routes that read SQL Server change events through the debezium-sqlserver
 * component. The constructor captures the binding and parses the custom consumer parameters first.
 * It then derives the endpoint parameter map once: camelDefaultParameters forces and defaults
 * values in the binding's query-parameter map, and camelStandardQueryParams copies that map and
 * removes custom and unknown keys. Subclasses build their route in configure() and obtain the
 * input URI from getDebeziumEndpointUri(). Any invalid destination fails in the constructor with
 * IllegalArgumentException.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.camel.support.relational.SolaceSchemaHistory;
import com.jalverex.camel.support.storage.SolaceLvqOffsetBackingStore;
import com.jalverex.spring.cloud.stream.binder.apache.camel.FileUtils;
import com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.CamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.ADDITIONAL_PROPERTIES_SQLSERVER_ENCRYPT;
import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_SERVER_CERTIFICATE;
import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE;
import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_PASSWORD;
import static com.jalverex.spring.cloud.stream.binder.apache.camel.file.consumer.ConsumerConstants.ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_TYPE;

public abstract class BaseConsumerRouteBuilder extends RouteBuilder {
    protected final String destination;
    protected final String group;
    protected final ExtendedConsumerProperties<CamelConsumerProperties> properties;
    protected final CamelRouteInfo camelRouteInfo;
    protected final CamelRouteInfo camelErrorRouteInfo;
    protected final CamelEndpointUriProvider camelEndpointUriProvider;
    protected final String bindingName;
    /**
     * Parsed from the same query-parameter map that later becomes the endpoint parameters. It must
     * exist before camelStandardQueryParams() runs.
     */
    protected final CustomConsumerProperties customQueryParams;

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
        this.customQueryParams = new CustomConsumerProperties(properties.getExtension().getEndpoint().getQueryParameters());

        // This call must stay last. camelDefaultParameters reads destination, bindingName and
        // customQueryParams, which are assigned above.
        this.camelStandardQueryParams = camelStandardQueryParams();
    }

    /**
     * camelDefaultParameters puts and removes entries on the map returned here, so that map must
     * accept changes. The HashMap copy is made only after those changes.
     */
    protected Map<String, String> getQueryParameters() {
        return properties.getExtension().getEndpoint().getQueryParameters();
    }

    /**
     * Computed once in the constructor. Later changes to the binding's query parameters do not
     * reach the endpoint URI.
     */
    private final Map<String, String> camelStandardQueryParams;
    protected Map<String, String> getCamelStandardQueryParams() {
        return camelStandardQueryParams;
    }

    protected String getDebeziumEndpointUri() {
        // For a binding named "orders", this yields a "debezium-sqlserver:orders" URI carrying the
        // filtered parameters; the provider decides the URI's exact form.
        return camelEndpointUriProvider.createUri("debezium-sqlserver:" + bindingName, camelStandardQueryParams);
    }

    private Map<String, String> camelStandardQueryParams() {
        // The first pass silently removes the custom parameter names, ignoring case, because they
        // configure this binder rather than Debezium. For example "MODE=bulk" is removed without a
        // warning.
        Map<String, String> camelStandardQP = new HashMap<>(camelDefaultParameters(getQueryParameters()));
        camelStandardQP.entrySet().removeIf(
                entry -> CustomConsumerProperties.CUSTOM_PARAM_NAMES
                        .stream()
                        .anyMatch(k -> k.equalsIgnoreCase(entry.getKey())));

        /*
         * Check for valid Camel parameters
         * Note: Need to check 'additionalProperties' separately because they are
         * not explicitly defined
         */
        camelStandardQP.entrySet().removeIf(entry -> {
            // The startsWith test sits inside the noneMatch lambda but does not use k, so any key
            // beginning with "additionalProperties." (case-sensitive) is kept. Other keys survive
            // only if they equal an allow-list entry ignoring case.
            if (ConsumerConstants.validDebeziumParams.stream().noneMatch(k -> k.equalsIgnoreCase(entry.getKey()) || entry.getKey().startsWith("additionalProperties."))) {
                log.warn("Unknown parameter: {}", entry.getKey());
                return true;
            }
            return false;
        });

        return camelStandardQP;
    }

    /**
     * Sets the forced values first, before the destination check. A null or empty destination
     * therefore still leaves offsetStorage and schemaHistoryInternal written into the map before
     * the final throw.
     */
    private Map<String, String> camelDefaultParameters(Map<String, String> queryParameters) {
        /* following parameters must be set to desired defaults, overriding user inputs */
        queryParameters.put("offsetStorage", SolaceLvqOffsetBackingStore.class.getName());
        queryParameters.put("schemaHistoryInternal", SolaceSchemaHistory.class.getName());

        // The include list is always built from the destination below, so a user-supplied exclude
        // list is discarded.
        queryParameters.remove("tableExcludeList");

        if (this.destination != null && !this.destination.isEmpty()) {
            if ("bulk".equalsIgnoreCase(this.customQueryParams.getMode())) {
                // The mode comparison ignores case, and any value other than "bulk" (default
                // "single") takes the else branch. In bulk mode, "dbo.orders; sales.*;dbo.orders"
                // gives tableIncludeList "dbo.orders,sales.*": entries are trimmed and duplicates
                // collapse, and HashSet order is unspecified. A trailing ";" is dropped by split,
                // but an empty middle entry such as "a.b;;c.d" fails the dot check.
                String[] tableNames = this.destination.split(";");
                Set<String> tableNamesSet = new HashSet<>();
                Set<String> schemaNamesSet = new HashSet<>();
                for (String tableName : tableNames) {
                    // With limit 2, only the first dot splits, so "a.b.c" passes as schema "a" and
                    // rest "b.c", while "orders" has one part and throws.
                    String[] tableNameParts = tableName.trim().split("\\.", 2);
                    if (tableNameParts.length != 2) {
                        throw new IllegalArgumentException(String.format("The destination '%s' is not in a valid " +
                                "format. It must include the schema and table separated by a dot, for example " +
                                "'schemaName.tableName' or a pattern like 'sales.*'", tableName.trim()));
                    }
                    schemaNamesSet.add(tableNameParts[0]);
                    tableNamesSet.add(tableName.trim());
                }
                queryParameters.put("tableIncludeList", String.join(",", tableNamesSet));
                // All bulk bindings with the same binding name share one schema-history key,
                // "<binding>_bulk".
                queryParameters.put("additionalProperties.schema.history.internal.solace.key",
                        this.bindingName + "_" + "bulk");
            } else {
                // In single mode, "dbo.orders" on binding "b1" gives tableIncludeList
                // "dbo.orders", schemaIncludeList "dbo" and history key "b1_dbo_orders".
                String[] tableNameParts = this.destination.split("\\.", 2);
                if (tableNameParts.length != 2) {
                    throw new IllegalArgumentException(String.format("The destination '%s' is not in a valid " +
                            "format. It must be in the format schemaName.tableName", this.destination));
                }
                queryParameters.put("tableIncludeList", this.destination);
                queryParameters.put("schemaIncludeList", tableNameParts[0]);
                queryParameters.put("additionalProperties.schema.history.internal.solace.key",
                        this.bindingName + "_" + tableNameParts[0] + "_" + tableNameParts[1]);
            }

            /* Default the snapshot mode to no_data unless one is given */
            if (!queryParameters.containsKey("snapshotMode")) {
                // containsKey is case-sensitive, so only the exact key "snapshotMode" counts as
                // given.
                queryParameters.put("snapshotMode", "no_data");
            }

            /* sqlserver */
            if (this.customQueryParams.getSqlserverEncrypt() != null) {
                // A null Boolean means the custom parameter was absent, and then nothing is
                // written.
                queryParameters.putIfAbsent(ADDITIONAL_PROPERTIES_SQLSERVER_ENCRYPT,
                        String.valueOf(this.customQueryParams.getSqlserverEncrypt()));
            }

            if (this.customQueryParams.getSqlserverTrustServerCertificate() != null) {
                queryParameters.putIfAbsent(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_SERVER_CERTIFICATE,
                        String.valueOf(this.customQueryParams.getSqlserverTrustServerCertificate()));
            }

            // The empty string is the "not given" default from CustomConsumerProperties, so these
            // getters never return null.
            if (!this.customQueryParams.getSqlserverTrustStore().isEmpty()) {
                queryParameters.putIfAbsent(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE,
                        FileUtils.normalizePath(this.customQueryParams.getSqlserverTrustStore()));
            }

            if (!this.customQueryParams.getSqlserverTrustStorePassword().isEmpty()) {
                queryParameters.putIfAbsent(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_PASSWORD,
                        this.customQueryParams.getSqlserverTrustStorePassword());
            }

            if (!this.customQueryParams.getSqlserverTrustStoreType().isEmpty()) {
                queryParameters.putIfAbsent(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_STORE_TYPE,
                        this.customQueryParams.getSqlserverTrustStoreType());
            }

            // Runs after the custom value, so "false" applies only when neither the direct key nor
            // sqlserverTrustServerCertificate was supplied.
            if (!queryParameters.containsKey(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_SERVER_CERTIFICATE)) {
                queryParameters.put(ADDITIONAL_PROPERTIES_SQLSERVER_TRUST_SERVER_CERTIFICATE, "false");
            }

            /* Default the topic prefix to the binding name */
            if (!queryParameters.containsKey("topicPrefix")) {
                queryParameters.put("topicPrefix", this.bindingName);
            }

            if (!queryParameters.containsKey("skippedOperations")) {
                // Debezium skippedOperations codes: "t" skips truncates, and "d" also skips
                // deletes. skipDeleteEvents defaults to true, so the usual result is "t,d".
                boolean skipDeleteEvents = this.customQueryParams.getSkipDeleteEvents();
                queryParameters.put("skippedOperations", skipDeleteEvents ? "t,d" : "t");
            }

            // Forced regardless of user input, like includeSchemaChanges below.
            queryParameters.put("tombstonesOnDelete", "false");
            // Kafka offset storage settings are not used with the Solace offset store
            queryParameters.remove("offsetStorageTopic");
            queryParameters.remove("offsetStoragePartitions");
            queryParameters.remove("offsetStorageReplicationFactor");
            queryParameters.put("includeSchemaChanges", "false"); /* disable schema change events */

            return queryParameters;
        }
        // Reached only for a null or empty destination.
        throw new IllegalArgumentException("destination must be specified");
    }
}
