package com.jalverex.connector.sftp;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.spring.cloud.stream.binder.apache.camel.FileUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.NotifyBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.actuate.endpoint.IndicatedHealthDescriptor;
import org.springframework.boot.health.contributor.Status;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.json.JsonMapper;

/**
 * The program as configured (application.yml plus the "it" profile) against an in-test SFTP server
 * and the local RabbitMQ: workflows 0, 2, 3 read CSV, JSON and XML files, workflow 1 writes
 * broker messages to a file, workflow 4 cannot build its per-file route. The account's password
 * holds '@', '+', '&', '=', ' ', '%' and ')'.
 */
@SpringBootTest(classes = SFtpConnector.class)
@ActiveProfiles("it")
class SFtpConnectorTest {

    /**
     * An 8-character run id is part of every queue and exchange name, so runs do not share
     * destinations and cleanUp finds them.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    static final JsonMapper JSON = JsonMapper.builder().build();

    /**
     * Static and started at class load, so its port is known when the dynamic properties are read.
     */
    static final SftpTestServer SFTP = SftpTestServer.startQuietly();

    @Autowired
    AmqpAdmin admin;

    @Autowired
    RabbitTemplate rabbit;

    @Autowired
    HealthEndpoint health;

    @Autowired
    CamelContext camel;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // Read by the "it" profile to build the run's destination names and the SFTP endpoint with
        // this port and password.
        registry.add("it.run", () -> RUN);
        registry.add("it.port", SFTP::port);
        registry.add("it.password", () -> SftpTestServer.PASSWORD);
    }

    @AfterAll
    static void cleanUp(@Autowired AmqpAdmin admin) throws Exception {
        // The program's queue for the files destination, then the exchanges of all five
        // destinations.
        admin.deleteQueue("it-" + RUN + "-files.sftp-connector");
        List.of("csv", "json", "xml", "files", "bad").forEach(name -> admin.deleteExchange("it-" + RUN + "-" + name));
        SFTP.close();
    }

    @Test
    void healthShowsTheCamelBinderUp() {
        // Named "camel" because the camel binder's health sits under binders.
        IndicatedHealthDescriptor camel = (IndicatedHealthDescriptor) health.healthForPath("binders", "camel");
        assertThat(camel.getStatus()).isEqualTo(Status.UP);
        assertThat(camel.getDetails()).containsKeys("context", "bindings", "producers");
    }

    @Test
    void delimitedFileGivesOneJsonMessagePerLineAndARepollSendsOnlyNewLines() throws Exception {
        String queue = listen("csv");
        // ';' is the binder default's paramDelimiter, merged into input-0's own parameters
        SFTP.write("csv/people.csv", "id;name\n1;ann\n2;bob\n");
        // Up to 20 s for the first poll and download.
        assertThat(receive(queue, "people.csv", 2, 20)).map(JSON::readTree)
                .containsExactly(JSON.readTree("{\"id\":\"1\",\"name\":\"ann\"}"), JSON.readTree("{\"id\":\"2\",\"name\":\"bob\"}"));

        // the file stays on the server and is polled every 500 ms: the checkpoint skips the sent lines
        assertThat(receive(queue, "people.csv", 1, 3)).isEmpty();
        // Only the new third line may arrive: asking for up to 2 within 5 s and getting exactly
        // one shows the first two were not sent again.
        SFTP.write("csv/people.csv", "id;name\n1;ann\n2;bob\n3;cy\n");
        assertThat(receive(queue, "people.csv", 2, 5)).map(JSON::readTree).containsExactly(JSON.readTree("{\"id\":\"3\",\"name\":\"cy\"}"));
    }

    @Test
    void fileOverMaxFileSizeIsSkipped() throws Exception {
        String queue = listen("csv");
        // Eight lines of 30 bytes put this file over the binding's maxFileSize, while small.csv
        // stays under it.
        SFTP.write("csv/big.csv", "id;name\n" + "1;a-long-name-to-fill-the-file\n".repeat(8));
        SFTP.write("csv/small.csv", "id;name\n1;ann\n");
        // Waits the full 10 s so a late message from big.csv would also be caught.
        assertThat(receiveAll(queue, 10)).map(m -> (String) m.getMessageProperties().getHeader("scst_file_name"))
                .containsExactly("small.csv");
    }

    @Test
    void onlyTheDownloadedFileIsReadWithItsParentAndEmptyLastColumn() throws Exception {
        String queue = listen("csv");
        // a copy left in the local work directory, e.g. by a file whose processing failed
        Path stale = Path.of(FileUtils.getDefaultLocalWorkDirectory(), "input-0", "stale.csv");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "id;name\n9;old\n");
        // In a subdirectory whose name ends in ".csv.d"; the last column "5;" is empty and must
        // read as "".
        SFTP.write("csv/fresh.csv.d/fresh.csv", "id;name\n5;\n");
        List<Message> messages = receiveAll(queue, 8);
        // The stale local copy must not be read; only the downloaded file is.
        assertThat(messages).hasSize(1);
        assertThat(JSON.readTree(messages.get(0).getBody())).isEqualTo(JSON.readTree("{\"id\":\"5\",\"name\":\"\"}"));
        assertThat((String) messages.get(0).getMessageProperties().getHeader("scst_file_parent")).isEqualTo("fresh.csv.d/");
    }

    @Test
    void aPerFileRouteThatCannotBeBuiltFailsTheFileInsteadOfHangingTheConsumer() throws Exception {
        // Two failures mean the file was polled again after the first failure.
        NotifyBuilder failed = new NotifyBuilder(camel).fromRoute("terminal/input-4").whenFailed(2).create();
        // Uses '*' as its separator.
        SFTP.write("bad/a.csv", "a*b\n1*2\n");
        try {
            // failed and polled again: the consumer is not stuck waiting for the route
            assertThat(failed.matches(20, TimeUnit.SECONDS)).isTrue();
        } finally {
            // Removed so that input-4 does not keep failing on it during other tests.
            Files.delete(SFTP.root().resolve("bad/a.csv"));
        }
    }

    @Test
    void jsonFileIsSplitByJsonPath() throws Exception {
        String queue = listen("json");
        SFTP.write("json/orders.json", "{\"items\":[{\"id\":1},{\"id\":2}],\"total\":2}");
        assertThat(receive(queue, "orders.json", 2, 20)).containsExactly("{\"id\":1}", "{\"id\":2}");
    }

    @Test
    void xmlFileIsSplitByXPath() throws Exception {
        String queue = listen("xml");
        SFTP.write("xml/orders.xml", "<orders><item>a</item><item>b</item><total>2</total></orders>");
        assertThat(receive(queue, "orders.xml", 2, 20)).containsExactly("{\"item\":\"a\"}", "{\"item\":\"b\"}");
    }

    @Test
    void brokerMessagesAreWrittenToTheSftpFile() throws Exception {
        rabbit.send("it-" + RUN + "-files", "", new Message("first".getBytes()));
        rabbit.send("it-" + RUN + "-files", "", new Message("second".getBytes()));
        Path file = SFTP.root().resolve("out/records.txt");
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // Polls until both lines are there or 20 s pass.
        while (!(Files.exists(file) && Files.readString(file).equals("first\nsecond\n")) && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        assertThat(file).hasContent("first\nsecond\n");
    }

    /** A new queue bound to the exchange of the "it-RUN-name" destination; unused, it expires. */
    private String listen(String name) {
        // Non-durable with a 60 s expiry, so a queue left by a failed run disappears.
        Queue queue = QueueBuilder.nonDurable("it-" + RUN + "-" + UUID.randomUUID()).expires(60_000).build();
        admin.declareQueue(queue);
        // "#" matches every routing key.
        admin.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("it-" + RUN + "-" + name)).with("#"));
        return queue.getName();
    }

    /** Every message that arrives within the given seconds. */
    private List<Message> receiveAll(String queue, int seconds) {
        List<Message> messages = new ArrayList<>();
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (System.nanoTime() < end) {
            // Waits at most 100 ms per call; the loop always runs the full time.
            Message message = rabbit.receive(queue, 100);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /** The bodies of up to max messages of the given file that arrive within the given seconds. */
    private List<String> receive(String queue, String fileName, int max, int seconds) throws InterruptedException {
        List<String> bodies = new ArrayList<>();
        long end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos();
        while (bodies.size() < max && System.nanoTime() < end) {
            // With RabbitTemplate's default receive timeout, this returns null at once when the
            // queue is empty.
            Message message = rabbit.receive(queue);
            if (message == null) {
                Thread.sleep(100);
            } else if (fileName.equals(message.getMessageProperties().getHeader("scst_file_name"))) {
                bodies.add(new String(message.getBody()));
            }
        }
        return bodies;
    }
}
