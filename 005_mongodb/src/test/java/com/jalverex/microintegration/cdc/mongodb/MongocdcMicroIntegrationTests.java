/*
 * Boots the whole program with a second workflow that reads a mongocdc collection, and points the
 * shared MongoDB connection string at a port nothing listens on. The first test swaps the input
 * route's Debezium consumer for a direct endpoint and injects create, update and delete records,
 * then reads the results from a queue bound to the output exchange. The other tests check the
 * health report for the unreachable database, the offset store's round trip through the checkpoint
 * queue, and the validator's refusal of XML source payloads.
 */
package com.jalverex.microintegration.cdc.mongodb;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.camel.support.storage.SolaceLvqOffsetBackingStore;
import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConfigurationValidation.BindingInfo;
import com.jalverex.connector.core.properties.WorkflowProperties;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.AdviceWith;
import org.apache.camel.component.debezium.mongodb.DebeziumMongodbEndpoint;
import org.apache.camel.health.HealthCheck;
import org.apache.camel.health.HealthCheckRegistry;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.MimeTypeUtils;

/**
 * The program with its own settings, a second workflow and a MongoDB port that is closed.
 */
@SpringBootTest(properties = {
        "solace.connector.workflows.1.transform.enabled=false",
        "spring.cloud.stream.input-bindings=input-0;input-1",
        "spring.cloud.stream.output-bindings=output-0;output-1",
        "spring.cloud.stream.bindings.input-1.binder=mongocdc",
        "spring.cloud.stream.bindings.input-1.destination=inventory.orders",
        "spring.cloud.stream.mongocdc.bindings.input-1.consumer.endpoint.query-parameters.skipDeleteEvents=false",
        "spring.cloud.stream.bindings.output-1.binder=solace"})
class MongocdcMicroIntegrationTests {

    // One full UUID per class load keeps queue and destination names apart across runs.
    private static final String RUN = UUID.randomUUID().toString();
    // The key, source and value schemas follow the shape of a MongoDB change record. after and
    // before are optional JSON strings, so a delete can leave after null.
    private static final Schema KEY = SchemaBuilder.struct().field("id", Schema.STRING_SCHEMA).build();
    private static final Schema SOURCE = SchemaBuilder.struct().field("db", Schema.STRING_SCHEMA)
            .field("collection", Schema.STRING_SCHEMA).field("ord", Schema.INT32_SCHEMA).field("wallTime", Schema.INT64_SCHEMA).build();
    private static final Schema VALUE = SchemaBuilder.struct().field("op", Schema.STRING_SCHEMA).field("ts_ms", Schema.INT64_SCHEMA)
            .field("after", Schema.OPTIONAL_STRING_SCHEMA).field("before", Schema.OPTIONAL_STRING_SCHEMA).field("source", SOURCE).build();

    @Autowired
    private CamelContext camelContext;
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    // The qualifier picks the ConfigurationValidation bean named "getValidator".
    @Autowired
    @Qualifier("getValidator")
    private ConfigurationValidation validator;

    @DynamicPropertySource
    static void perRun(DynamicPropertyRegistry registry) throws Exception {
        // Set before the context is built, giving each run a fresh directory under this system
        // property.
        System.setProperty("jcsmp.stub.dir", Files.createTempDirectory("jcsmp").toString());
        int closedPort;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening, so every MongoDB connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Setting the connection string on the mongocdc defaults lets both bindings receive it
        // through the mappings provider in CamelConfig.
        registry.add("spring.cloud.stream.mongocdc.default.consumer.endpoint.query-parameters.mongodbConnectionString",
                () -> "mongodb://127.0.0.1:" + closedPort + "/?replicaSet=rs0");
        // CamelConfig requires a queue name; a per-run name keeps checkpoints from earlier runs
        // out of this one.
        registry.add("solace.mongocdc.checkpoint.lvqName", () -> "mongo-checkpoint-" + RUN);
        registry.add("spring.cloud.stream.bindings.output-0.destination", () -> "mongo-changes-" + RUN);
        registry.add("spring.cloud.stream.bindings.output-1.destination", () -> "mongo-orders-" + RUN);
    }

    @Test
    void capturesInsertUpdateAndDeleteAsJsonWithCdcHeaders() throws Exception {
        // The endpoint is read before advising, so these assertions check the configuration the
        // program derived from its settings.
        DebeziumMongodbEndpoint endpoint = (DebeziumMongodbEndpoint) camelContext.getRoute("terminal/input-0").getEndpoint();
        assertThat(endpoint.getConfiguration().getOffsetStorage()).isEqualTo(SolaceLvqOffsetBackingStore.class.getName());
        assertThat(endpoint.getConfiguration().getCollectionIncludeList()).isEqualTo("inventory.customers");
        assertThat(endpoint.getConfiguration().getSkippedOperations()).isEqualTo("t,d");
        // The Debezium consumer is replaced with a direct endpoint, so no MongoDB is needed; the
        // route is then started explicitly.
        AdviceWith.adviceWith(camelContext, "terminal/input-0", route -> route.replaceFromWith("direct:mongo-in"));
        camelContext.getRouteController().startRoute("terminal/input-0");
        // The queue is bound with "#" so every routing key on the output-0 exchange reaches it. It
        // is declared before sending because a message with no matching binding would be lost, and
        // the 60-second expiry removes it after the run.
        Queue queue = QueueBuilder.nonDurable("mongo-changes-" + RUN).expires(60_000).build();
        amqpAdmin.declareQueue(queue);
        amqpAdmin.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("mongo-changes-" + RUN)).with("#"));

        String after = "{\"_id\": {\"$oid\": \"6570\"}, \"name\": \"Ann\"}";
        // Create and update carry the after document as the body; a delete, whose after is null,
        // yields "{}".
        Map<String, String> expected = Map.of("c", after, "u", after, "d", "{}");
        // ord counts 1, 2, 3 across the three operations and must come back as cdc_ord.
        int ord = 0;
        for (String op : List.of("c", "u", "d")) {
            Struct source = new Struct(SOURCE).put("db", "inventory").put("collection", "customers").put("ord", ++ord)
                    .put("wallTime", 1700000000000L);
            Struct value = new Struct(VALUE).put("op", op).put("ts_ms", 1700000000123L).put("source", source)
                    .put("after", op.equals("d") ? null : after).put("before", op.equals("u") ? "{\"name\": \"Bo\"}" : null);
            // createDbzExchange builds the exchange the Debezium consumer would produce from this
            // record.
            Exchange exchange = endpoint.createDbzExchange(null, new SourceRecord(Map.of(), Map.of(),
                    "input-0.inventory.customers", null, KEY, new Struct(KEY).put("id", "{\"$oid\": \"6570\"}"), VALUE, value));

            // The send runs through the route synchronously, so any failure shows up as the
            // exchange's exception.
            assertThat(producerTemplate.send("direct:mongo-in", exchange).getException()).isNull();

            // receive waits up to ten seconds and returns null on timeout, which makes the body
            // read below fail.
            Message message = rabbitTemplate.receive(queue.getName(), 10_000);
            assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo(expected.get(op));
            // cdc_key is the key struct written as JSON, so the string id inside it is escaped
            // again; cdc_wallTime and cdc_timestamp come from source.wallTime and ts_ms.
            assertThat(message.getMessageProperties().getHeaders()).containsAllEntriesOf(Map.of(
                    "cdc_operation", op,
                    "cdc_key", "{\"id\":\"{\\\"$oid\\\": \\\"6570\\\"}\"}",
                    "cdc_db", "inventory",
                    "cdc_collection", "customers",
                    "cdc_ord", ord,
                    "cdc_wallTime", 1700000000000L,
                    "cdc_timestamp", 1700000000123L));
            // Map.of rejects null values, so cdc_before, which is null except on updates, is
            // checked on its own.
            assertThat(message.getMessageProperties().getHeaders().get("cdc_before"))
                    .isEqualTo(op.equals("u") ? "{\"name\": \"Bo\"}" : null);
        }
    }

    @Test
    void reportsMongoDbDownWithTheDriversReason() {
        // input-1 keeps the binder defaults next to its own key
        DebeziumMongodbEndpoint endpoint = (DebeziumMongodbEndpoint) camelContext.getRoute("terminal/input-1").getEndpoint();
        // input-1's own skipDeleteEvents=false leaves only "t" skipped, while the password still
        // comes from the mongocdc defaults.
        assertThat(endpoint.getConfiguration().getSkippedOperations()).isEqualTo("t");
        assertThat(endpoint.getConfiguration().getMongodbPassword()).isEqualTo("dbz");

        // The check is looked up by its id "consumer:" plus the route id; orElseThrow fails the
        // test when no check is registered.
        HealthCheck check = camelContext.getCamelContextExtension().getContextPlugin(HealthCheckRegistry.class)
                .getCheck("consumer:terminal/input-1").orElseThrow();
        // call runs the check now; against the closed port the driver's "Connection refused"
        // reason ends up under the connection-string detail.
        HealthCheck.Result result = check.call();

        assertThat(result.getState()).isEqualTo(HealthCheck.State.DOWN);
        assertThat(result.getDetails().get("mongodb.connection.string")).asString().contains("Connection refused");
    }

    @Test
    void offsetsSurviveARestartOfTheStore() throws Exception {
        // Key and offset are plain JSON bytes shaped like a source partition and its resume
        // position.
        ByteBuffer key = ByteBuffer.wrap("[\"input-9\",{\"server_id\":\"input-9\"}]".getBytes(StandardCharsets.UTF_8));
        ByteBuffer offset = ByteBuffer.wrap("{\"resume_token\":\"8265\"}".getBytes(StandardCharsets.UTF_8));
        SolaceLvqOffsetBackingStore store = new SolaceLvqOffsetBackingStore();
        // The store is configured with null and still works, because CamelConfig registers the
        // queue bean that the store looks up in the context.
        store.configure(null);
        store.start();
        // set returns a future, and get waits for it, so the write has finished before stop; the
        // callback also asserts that no error was reported.
        store.set(Map.of(key, offset), (error, result) -> assertThat(error).isNull()).get();
        store.stop();

        // A new instance has nothing in memory, so finding the offset proves it came back through
        // the checkpoint queue.
        SolaceLvqOffsetBackingStore restarted = new SolaceLvqOffsetBackingStore();
        restarted.configure(null);
        restarted.start();
        assertThat(restarted.get(List.of(key)).get()).containsEntry(key, offset);
        // an offset deletion (null value) removes that offset and stores the rest of the batch
        ByteBuffer other = ByteBuffer.wrap("[\"input-8\",{\"server_id\":\"input-8\"}]".getBytes(StandardCharsets.UTF_8));
        // A HashMap is used because Map.of rejects the null value that marks a deletion.
        Map<ByteBuffer, ByteBuffer> batch = new HashMap<>(Map.of(other, offset));
        batch.put(key, null);
        restarted.set(batch, (error, result) -> assertThat(error).isNull()).get();
        // containsOnlyKeys shows that the deleted key is absent rather than mapped to null.
        assertThat(restarted.get(List.of(key, other)).get()).containsOnlyKeys(other);
        restarted.stop();
        // a new reader of the checkpoint queue, as after a program restart, finds the offset
        SolaceLvqPubSub reader = new SolaceLvqPubSub(new SpringJCSMPFactory(null, null).createSession(),
                "mongo-checkpoint-" + RUN, 0, false);
        reader.start();
        reader.refreshCache();
        assertThat(reader.getCached("offsets")).contains("\"input-8\"", "resume_token", "8265");
        reader.close();
    }

    @Test
    void rejectsXmlSourcePayloads() {
        WorkflowProperties workflow = new WorkflowProperties();
        // Only the source payload content type is set, to XML.
        workflow.getTransform().getSourcePayload().setContentType(MimeTypeUtils.APPLICATION_XML);

        // input-0 from mongocdc is paired with output-0 to solace; validate must throw
        // IllegalArgumentException for this workflow instead of returning.
        assertThatThrownBy(() -> validator.validate(List.of(new BindingInfo("input-0", "mongocdc")), workflow,
                List.of(new BindingInfo("output-0", "solace")))).isInstanceOf(IllegalArgumentException.class);
    }
}
