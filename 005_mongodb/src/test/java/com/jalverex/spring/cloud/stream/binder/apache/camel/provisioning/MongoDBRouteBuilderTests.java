/*
 * Checks that MongoDBRouteBuilder turns a binding's destination and query parameters into a
 * Debezium MongoDB endpoint URI that a plain DefaultCamelContext can resolve, and that it rejects
 * malformed destinations. The builder helper fixes the binding name, the terminal and error route
 * infos and the default URI provider, so both tests start from the same setup. The first test
 * resolves the URI and then reads the Debezium configuration map that the endpoint derives from
 * it.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.camel.support.storage.SolaceLvqOffsetBackingStore;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.DefaultCamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.Map;

import org.apache.camel.ResolveEndpointFailedException;
import org.apache.camel.component.debezium.mongodb.DebeziumMongodbEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

class MongoDBRouteBuilderTests {

    /**
     * The binding name "input-0" set here is what the resolved configuration must show as both
     * name and topic.prefix; putAll copies the given parameters into the binding's own query
     * parameter map.
     */
    private static MongoDBRouteBuilder builder(String destination, Map<String, String> queryParameters) {
        ExtendedConsumerProperties<CamelConsumerProperties> properties = new ExtendedConsumerProperties<>(new CamelConsumerProperties());
        properties.populateBindingName("input-0");
        properties.getExtension().getEndpoint().getQueryParameters().putAll(queryParameters);
        return new MongoDBRouteBuilder(destination, null, properties,
                new CamelRouteInfo("terminal/input-0", "direct:terminal/input-0"),
                new CamelRouteInfo("errorHandler/input-0", "direct:errorHandler/input-0"),
                new DefaultCamelEndpointUriProvider());
    }

    @Test
    void endpointUriResolvesOnTheMongodbComponent() throws Exception {
        // The values exercise edge cases: a password holding '&' and '=' that must reach the
        // endpoint unchanged, a file: URI with %20 that must come out as a plain path, and three
        // options the builder has to drop.
        Map<String, String> given = Map.of(
                "mongodbConnectionString", "mongodb://127.0.0.1:27017/?replicaSet=rs0",
                "mongodbUser", "u", "mongodbPassword", "p&w=1",
                "skipDeleteEvents", "false", "mongodbSslValidateHostname", "false",
                "mongodbSslTruststore", "file:/etc/ssl/trust%20store.jks", "mongodbSslTruststoreType", "JKS",
                "offsetStorageFileName", "/tmp/offsets", "tableIncludeList", "dbo.t", "unknownOption", "x");
        // The "; " separator and the space must come out as "inventory.customers,sales.*".
        MongoDBRouteBuilder builder = builder("inventory.customers; sales.*", given);
        try (DefaultCamelContext camelContext = new DefaultCamelContext()) {
            // The typed lookup also checks that the URI resolved to the MongoDB Debezium endpoint
            // class.
            DebeziumMongodbEndpoint endpoint = camelContext.getEndpoint(builder.getDebeziumEndpointUri(), DebeziumMongodbEndpoint.class);

            // Map.of accepts at most ten pairs, so the eleventh expected entry, the truststore
            // type, is checked with a separate containsEntry.
            assertThat(endpoint.getConfiguration().createDebeziumConfiguration().asMap()).containsAllEntriesOf(Map.of(
                    "name", "input-0",
                    "topic.prefix", "input-0",
                    "mongodb.password", "p&w=1",
                    "collection.include.list", "inventory.customers,sales.*",
                    "offset.storage", SolaceLvqOffsetBackingStore.class.getName(),
                    "snapshot.mode", "no_data",
                    "skipped.operations", "t",
                    "tombstones.on.delete", "false",
                    "mongodb.ssl.invalid.hostname.allowed", "true",
                    "mongodb.ssl.truststore", "/etc/ssl/trust store.jks"))
                    .containsEntry("mongodb.ssl.truststore.type", "JKS")
                    .doesNotContainKeys("offset.storage.file.filename", "table.include.list");
            // the binding's own settings are left as given
            assertThat(builder.properties.getExtension().getEndpoint().getQueryParameters()).isEqualTo(given);
            // what the builder drops would have failed the endpoint
            assertThatThrownBy(() -> camelContext.getEndpoint(builder.getDebeziumEndpointUri() + "&unknownOption=x"))
                    .isInstanceOf(ResolveEndpointFailedException.class);
        }
    }

    @Test
    void destinationMustNameDatabaseAndCollection() {
        // "customers" has no database part, so it is named in the message.
        assertThatThrownBy(() -> builder("inventory.customers;customers", Map.of()))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("'customers'");
        assertThatThrownBy(() -> builder("", Map.of()))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("destination must be specified");
    }
}
