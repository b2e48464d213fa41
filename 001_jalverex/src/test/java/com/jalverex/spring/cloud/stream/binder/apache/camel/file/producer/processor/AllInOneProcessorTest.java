/*
 * Each test sends batches of events through send, which builds a fresh Camel context and
 * checkpoint pub/sub per call, then reads the files the SFTP server holds. Calls with the same
 * binding name share one checkpoint queue, so a later call sees the rotation index and recent ids
 * that the earlier calls left. The expected file contents follow event by event from the
 * processor's rules, as traced in the comments of each test.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.file.producer.processor;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.checkpoint.lvq.SolaceLvqPubSub;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.transform.platform.serialization.MimeTypeObjectMapperRegistry;
import com.jalverex.connector.sftp.SftpTestServer;
import com.jalverex.connector.sftp.customizer.SFtpProducerBindingInterceptorFactory;
import com.jalverex.spring.cloud.stream.binder.apache.camel.outbound.CamelOutboundMessageHandler;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provider.DefaultCamelEndpointUriProvider;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelProducerDestination;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.SFtpProducerRouteBuilder;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Job B through the program's producer path: SFTP interceptor, camel producer handler, the route of
 * SFtpProducerRouteBuilder with AllInOneProcessor, an in-test SFTP server. Each send call is one
 * program run; the processor's state lives on in the checkpoint queue, flushed when the run ends.
 */
@Timeout(120)
class AllInOneProcessorTest {

    private static SftpTestServer server;

    /**
     * Empty context, refreshed once, given to every handler as its application context.
     */
    private static final GenericApplicationContext BEANS = new GenericApplicationContext();

    /**
     * Makes the checkpoint queue names unique per test run, while the calls within one run share
     * them.
     */
    private static final String RUN = UUID.randomUUID().toString();

    @BeforeAll
    static void startServer() throws Exception {
        server = new SftpTestServer();
        BEANS.refresh();
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.close();
        BEANS.close();
    }

    @Test
    void eventsBecomeLinesOfRotatingFilesWithoutNullsOrRedeliveredDuplicates() throws Exception {
        // Events carry the header name 'lines', so the file is lines.json under the binding's
        // directory. With Append, each event adds to the remote file, and each file closes after
        // three events.
        Map<String, String> options = Map.of("fileName", "$#{header.name}.json", "fileExist", "Append",
                "prependToFile", "[", "prependToEvent", ",", "appendToFile", "]", "maxEventsPerFile", "3",
                "preventDuplicates", "true");

        // a (id 1) opens lines.json with '[' and the empty event is dropped. b reuses id 1 but is
        // not redelivered, so it is written, while its redelivered copy is dropped. c is the third
        // event and closes the file with ']', so d (id 4) opens lines-1.json.
        assertThat(send("lines", options, event("a", "1", false), event("", "2", false),
                event("b", "1", false), event("b", "1", true), event("c", "3", false), event("d", "4", false))).isZero();
        // The redelivered d is dropped because id 4 came back from the checkpoint queue. e is the
        // second event of lines-1.json, so it gets the ',' prefix.
        assertThat(send("lines", options, event("d", "4", true), event("e", "5", false))).isZero();
        // f is the third event of lines-1.json and closes it with ']'.
        assertThat(send("lines", options, event("f", "6", false))).isZero();

        assertThat(read("lines/lines.json")).isEqualTo("[\na\n,b\n,c\n]\n");
        assertThat(read("lines/lines-1.json")).isEqualTo("[\nd\n,e\n,f\n]\n");
    }

    @Test
    void substitutesNullsWritesMapsAsJsonAndRotatesBySize() throws Exception {
        // Empty payloads become 'NULL' instead of being dropped, and a file closes once its byte
        // count reaches 10.
        Map<String, String> options = Map.of("fileName", "out.txt", "fileExist", "Append",
                "ignoreNullPayload", "false", "nullPayloadSubstitute", "NULL", "maxFileSize", "10");

        // 'NULL' plus its newline is 5 bytes and leaves the file open. The map, written as
        // {"k":"v"} plus a newline, adds 10 bytes, and 15 >= 10 closes out.txt, so z goes to
        // out-1.txt.
        assertThat(send("sized", options, event("", "1", false),
                MessageBuilder.withPayload(Map.of("k", "v")).build(), event("z", "2", false))).isZero();

        assertThat(read("sized/out.txt")).isEqualTo("NULL\n{\"k\":\"v\"}\n");
        assertThat(read("sized/out-1.txt")).isEqualTo("z\n");
    }

    @Test
    void failedWriteLeavesTheRotationWhereItWas() throws Exception {
        // Fail makes a write to an existing file an error, and with one event per file every event
        // closes its file.
        Map<String, String> options = Map.of("fileName", "f.txt", "fileExist", "Fail", "maxEventsPerFile", "1");
        // An existing f-1.txt makes every write to the second file fail.
        server.write("fail/f-1.txt", "old");

        // Event 1 writes f.txt and moves the index to 1. Both sends of event 2 aim at f-1.txt,
        // fail, and leave the index at 1, giving two failures. No duplicate check is set, so the
        // second send of 2 is tried again rather than dropped.
        assertThat(send("fail", options, event("1", "1", false), event("2", "2", false), event("2", "2", false))).isEqualTo(2);
        assertThat(read("fail/f-1.txt")).isEqualTo("old");
        Files.delete(server.root().resolve("fail/f-1.txt"));
        // With the blocking file gone, the index restored from the checkpoint queue is still 1, so
        // event 3 lands in f-1.txt.
        assertThat(send("fail", options, event("3", "3", false))).isZero();

        assertThat(read("fail/f.txt")).isEqualTo("1\n");
        assertThat(read("fail/f-1.txt")).isEqualTo("3\n");
        assertThat(server.root().resolve("fail/f-2.txt")).doesNotExist();
    }

    /**
     * Every event gets the same name header. eventId is the id the duplicate check compares, and
     * amqp_redelivered is one of the two headers the processor reads as a redelivery flag.
     */
    private static Message<?> event(String payload, String eventId, boolean redelivered) {
        return MessageBuilder.withPayload(payload.getBytes()).setHeader("name", "lines")
                .setHeader("eventId", eventId).setHeader("amqp_redelivered", redelivered).build();
    }

    private static String read(String file) throws Exception {
        return Files.readString(server.root().resolve(file));
    }

    /** Runs the binding's producer path once for the messages; returns how many sends failed. */
    private static int send(String binding, Map<String, String> options, Message<?>... messages) throws Exception {
        CamelProducerProperties camel = new CamelProducerProperties();
        camel.getEndpoint().getQueryParameters().putAll(options);
        // Options become query parameters of the sftp endpoint; the account and host-key settings
        // let it reach the test server without a known-hosts file.
        camel.getEndpoint().getQueryParameters().putAll(Map.of("username", SftpTestServer.USER, "password", SftpTestServer.PASSWORD,
                "strictHostKeyChecking", "no", "useUserKnownHostsFile", "false"));
        ExtendedProducerProperties<CamelProducerProperties> properties = new ExtendedProducerProperties<>(camel);
        properties.populateBindingName(binding);
        // Route id and the direct endpoint the handler sends into, both named after the binding.
        CamelRouteInfo info = new CamelRouteInfo("terminal/" + binding, "direct:terminal/" + binding);
        String destination = server.uri(binding);
        // The same queue name for every call with this binding, which is how the processor's state
        // carries from one call to the next.
        SolaceLvqPubSub pubSub = new SolaceLvqPubSub(new SpringJCSMPFactory(null, null).createSession(),
                "checkpoint-" + binding + "-" + RUN, 60_000, true);
        // The SFTP interceptor prepares each message before the handler sees it, as on the
        // program's producer path.
        ProducerBindingMessageInterceptor interceptor = new SFtpProducerBindingInterceptorFactory(
                new MimeTypeObjectMapperRegistry()).createIfNecessary("camel", properties);
        int failures = 0;
        // A fresh context per call stands for one program run; closing it ends the run.
        try (CamelContext context = new DefaultCamelContext()) {
            context.addRoutes(new SFtpProducerRouteBuilder(pubSub)
                    .configureRoute(destination, properties, info, new DefaultCamelEndpointUriProvider()));
            context.start();
            CamelOutboundMessageHandler handler = new CamelOutboundMessageHandler(new CamelProducerDestination(
                    destination, info), properties, null, context, BEANS, context.createProducerTemplate());
            handler.start();
            for (Message<?> message : messages) {
                try {
                    handler.handleMessage(interceptor.before(message));
                } catch (RuntimeException e) {
                    failures++;
                }
                // a consumer poll of the same program reloads the checkpoint queue before it is flushed
                pubSub.refreshCache(null);
            }
        } finally {
            // Closing the pub/sub in finally stores the processor's state even when sends failed,
            // so the next call starts from it.
            pubSub.close();
        }
        return failures;
    }
}
