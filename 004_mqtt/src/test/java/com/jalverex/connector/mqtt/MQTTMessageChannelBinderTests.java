/*
 * Tests the MQTT binder that the Spring context builds, for both protocol versions. One shared
 * helper binds two consumers and a producer to per-run topics. It drives them with standalone Paho
 * clients from TestBrokers, then checks inbound delivery and headers, outbound publishing and
 * dead-lettering. The nested class reruns that helper in a second context whose mqtt.java.version
 * is v3, so each context's BinderFactory hands out a binder for its own version. Another test
 * feeds the async producer's event publisher a delivered event before its sent event. The TLS test
 * relays a self-signed TLS endpoint to the plain broker port and connects with the binder's own v5
 * options.
 */
package com.jalverex.connector.mqtt;

import static com.jalverex.connector.mqtt.TestBrokers.RUN;
import static com.jalverex.connector.mqtt.TestBrokers.publish;
import static com.jalverex.connector.mqtt.TestBrokers.subscribe;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.mqtt.MQTTMessageChannelBinder;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTBinderProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTProducerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.SslConfig;
import com.jalverex.spring.cloud.stream.binder.mqtt.provisioning.MQTTProvisioningProvider;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.mqttv5.client.MqttClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.mqtt.event.MqttMessageDeliveredEvent;
import org.springframework.integration.mqtt.event.MqttMessageSentEvent;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The MQTT binder as the program's context builds it (v5 by default, v3 by mqtt.java.version),
 * bound to test channels.
 */
@SpringBootTest(classes = MQTTConnector.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class MQTTMessageChannelBinderTests {

    @DynamicPropertySource
    static void workflows(DynamicPropertyRegistry registry) {
        // Per-run destinations keep this context's workflows apart from other test contexts on the
        // same brokers; each value is captured once and registered as a constant supplier.
        TestBrokers.workflowProperties("binder").forEach((key, value) -> registry.add(key, () -> value));
    }

    /**
     * Injected from the default context, where no version property is set, so the binder speaks
     * v5.
     */
    @Autowired
    BinderFactory binderFactory;

    @Test
    void consumesProducesAndDeadLettersWithV5() throws Exception {
        consumeProduceAndDeadLetter(binderFactory, "v5");
    }

    /**
     * The extra property makes Spring build a separate context for this class; its own
     * BinderFactory field shadows the outer one and is injected from that v3 context.
     */
    @Nested
    @TestPropertySource(properties = "mqtt.java.version=v3")
    class V3 {

        @Autowired
        BinderFactory binderFactory;

        @Test
        void consumesProducesAndDeadLettersWithV3() throws Exception {
            consumeProduceAndDeadLetter(binderFactory, "v3");
        }
    }

    @Test
    void asyncPublishSucceedsWhenTheDeliveryComesBeforeTheSentEvent() {
        // The binder is looked up by its configured name "mqtt" and cast so its bind methods can
        // be called directly.
        MQTTMessageChannelBinder binder = (MQTTMessageChannelBinder) binderFactory.getBinder("mqtt", MessageChannel.class);
        ExtendedProducerProperties<MQTTProducerProperties> properties = producer("async-out");
        // Async publishing is the mode whose acknowledgment this test drives through sent and
        // delivered events.
        properties.getExtension().setAsync(true);
        Binding<MessageChannel> binding = binder.bindProducer("binder-" + RUN + "/async", new DirectChannel(), properties);
        try {
            // The binding's "lifecycle" field holds the outbound handler. The handler's publisher
            // field holds an object that both accepts events and keeps the
            // acknowledgmentCallbackHashMap read below, so events published to it reach the
            // correlation logic without a broker round trip.
            Object handler = ReflectionTestUtils.getField(binding, "lifecycle");
            ApplicationEventPublisher events = (ApplicationEventPublisher) ReflectionTestUtils.getField(handler, "applicationEventPublisher");
            PublishAcknowledgmentCallback callback = mock(PublishAcknowledgmentCallback.class);
            // The callback travels in this header on the message; the sent event hands it to the
            // correlator.
            Message<?> message = MessageBuilder.withPayload("x").setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback).build();
            // the client's callback thread may report the delivery before the publishing thread reports the send
            events.publishEvent(new MqttMessageDeliveredEvent(handler, 7, "client", 0));
            // Both events carry message id 7 and client id "client", the pair that ties the sent
            // message to the earlier delivery.
            events.publishEvent(new MqttMessageSentEvent(handler, message, "topic", 7, "client", 0));
            // Success must be reported even though the delivery arrived before the message and its
            // callback were known.
            verify(callback).onPublishSuccess();
            // An empty map shows that no entry for id 7 is kept once both events have been seen.
            assertThat((Map<?, ?>) ReflectionTestUtils.getField(events, "acknowledgmentCallbackHashMap")).isEmpty();
        } finally {
            // Unbinding in finally stops the handler's client even when an assertion above fails.
            binding.unbind();
        }
    }

    /** With no host name setting, TLS accepts a broker certificate naming 127.0.0.1 and refuses one naming another host. */
    @Test
    void tlsChecksTheBrokerHostNameByDefault(@TempDir Path dir) throws Exception {
        assertThat(connectsOverTls(dir, "ip:127.0.0.1")).isTrue();
        // A DNS name that differs from the URL host makes the client refuse the handshake; connect
        // throws MqttException and the helper returns false.
        assertThat(connectsOverTls(dir, "dns:other.example")).isFalse();
    }

    /** Connects with the binder's v5 options through a TLS relay to Mosquitto whose certificate names san. */
    private static boolean connectsOverTls(Path dir, String san) throws Exception {
        // A random store name keeps the two calls from reusing one keystore. The PEM files written
        // below have fixed names and are overwritten on each call.
        Path store = dir.resolve(UUID.randomUUID() + ".p12");
        char[] secret = "secret".toCharArray();
        // Runs the JDK's own keytool to create an RSA key and a self-signed certificate carrying
        // the given SAN. waitFor blocks until the keystore file exists, so it can be loaded next.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", store.toString(), "-storepass", "secret", "-alias", "broker", "-keyalg", "RSA",
                "-dname", "CN=broker", "-ext", "SAN=" + san).inheritIO().start().waitFor();
        // KeyStore.getInstance(File, char[]) detects the store type from the file itself.
        KeyStore keyStore = KeyStore.getInstance(store.toFile(), secret);
        SslConfig ssl = new SslConfig();
        // The certificate is self-signed, so written as PEM it serves as the CA that the client
        // trusts.
        ssl.setCaFile(Files.writeString(dir.resolve("cert.pem"), pem("CERTIFICATE", keyStore.getCertificate("broker").getEncoded())).toString());
        ssl.setClientCertificateFile(ssl.getCaFile());
        ssl.setClientKeyFile(Files.writeString(dir.resolve("key.pem"), pem("PRIVATE KEY", keyStore.getKey("broker", secret).getEncoded())).toString());
        // The key manager makes the relay's TLS server present the generated certificate; the null
        // trust managers and random source leave the JSSE defaults.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free ephemeral port on loopback with a backlog of one; try-with-resources
        // closes the listener once the attempt ends.
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The relay accepts one TLS connection and opens a plain connection to the broker on
            // 1883. It then copies bytes both ways: the inner thread carries broker to client,
            // this thread client to broker. Exceptions are swallowed because a refused handshake
            // or either side closing simply ends the copying.
            new Thread(() -> {
                try (Socket tls = server.accept(); Socket plain = new Socket("127.0.0.1", 1883)) {
                    new Thread(() -> {
                        try {
                            plain.getInputStream().transferTo(tls.getOutputStream());
                        } catch (Exception closed) {
                        }
                    }).start();
                    tls.getInputStream().transferTo(plain.getOutputStream());
                } catch (Exception closed) {
                }
            }).start();
            // The binder is built directly rather than taken from the context, so only the ssl URL
            // and SslConfig given here shape its options.
            MQTTBinderProperties properties = new MQTTBinderProperties();
            properties.setUrl(new String[]{"ssl://127.0.0.1:" + server.getLocalPort()});
            properties.setSsl(ssl);
            // Reading the binder's private v5 options means the client connects with exactly the
            // TLS and host-check settings the binder derived from its properties.
            MqttConnectionOptions options = (MqttConnectionOptions) ReflectionTestUtils.getField(
                    new MQTTMessageChannelBinder(properties, new MQTTProvisioningProvider(), null), "mqttV5ConnectionOptions");
            MqttClient client = new MqttClient(options.getServerURIs()[0], "test-" + UUID.randomUUID(), new MemoryPersistence());
            try {
                // A completed connect means the broker's certificate was accepted; any
                // MqttException, host-name refusal included, yields false, and close runs in both
                // cases.
                client.connect(options);
                client.disconnect();
                return true;
            } catch (MqttException refused) {
                return false;
            } finally {
                client.close();
            }
        }
    }

    private static String pem(String type, byte[] der) {
        // getMimeEncoder wraps the base64 text at 76 characters per line. For example,
        // pem("CERTIFICATE", der) yields a BEGIN CERTIFICATE line, the wrapped body and an END
        // CERTIFICATE line, each ending in a newline.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /**
     * With RUN "1a2b3c4d" and version "v5", the topic is "binder-1a2b3c4d/v5". The inbound binding
     * uses ".../in", the failing one ".../fail" and the producer ".../out".
     */
    static void consumeProduceAndDeadLetter(BinderFactory binderFactory, String version) throws Exception {
        MQTTMessageChannelBinder binder = (MQTTMessageChannelBinder) binderFactory.getBinder("mqtt", MessageChannel.class);
        String topic = "binder-" + RUN + "/" + version;

        // The subscriber queues each delivered message so the test thread can wait for it with a
        // timeout.
        BlockingQueue<Message<?>> received = new LinkedBlockingQueue<>();
        DirectChannel input = new DirectChannel();
        input.subscribe(received::add);
        // Every message sent to this channel throws, so the consumer bound with DLT enabled
        // republishes it under "dlt/" plus its topic, which is subscribed below.
        DirectChannel failing = new DirectChannel();
        failing.subscribe(message -> {
            throw new IllegalStateException("handling fails");
        });
        MQTTConsumerProperties deadLettering = new MQTTConsumerProperties();
        deadLettering.setDltEnabled(true);
        DirectChannel output = new DirectChannel();
        // Binding names carry the version, so v3 and v5 runs never share a binding name; all three
        // bindings go in one list so they can be unbound together.
        List<Binding<MessageChannel>> bindings = List.of(
                binder.bindConsumer(topic + "/in", "test", input, consumer("in-" + version, new MQTTConsumerProperties())),
                binder.bindConsumer(topic + "/fail", "test", failing, consumer("fail-" + version, deadLettering)),
                binder.bindProducer(topic + "/out", output, producer("out-" + version)));
        // Both subscriptions are opened before anything is published, because a non-retained MQTT
        // message reaches only clients already subscribed.
        try (var out = subscribe(topic + "/out"); var deadLetters = subscribe("dlt/" + topic + "/fail")) {
            // The trailing pair becomes a v5 user property that the binder is expected to map to a
            // header.
            publish(topic + "/in", "hello", "solace_priority", "5");
            // poll returns null after ten seconds, which the next assertion turns into a failure
            // instead of a hang.
            Message<?> message = received.poll(10, TimeUnit.SECONDS);
            assertThat(message).isNotNull();
            Object payload = message.getPayload();
            // The payload is compared as text whether the binder delivers raw bytes or an already
            // converted value.
            assertThat(payload instanceof byte[] bytes ? new String(bytes) : payload).isEqualTo("hello");
            // A QoS of 1 matches the level at which TestBrokers publishes; the binder adds the raw
            // source and an acknowledgment callback as headers.
            assertThat(message.getHeaders())
                    .containsEntry("mqtt_receivedTopic", topic + "/in")
                    .containsEntry("mqtt_receivedQos", 1)
                    .containsEntry("mqtt_version", version)
                    .containsKeys("sourceData", "acknowledgmentCallback");
            // MQTT v3 has no user properties, so the header mapped from one is checked only for
            // v5.
            if (version.equals("v5")) {
                assertThat(message.getHeaders()).containsEntry("solace_priority", "5");
            }

            // DirectChannel runs the producer handler on this thread, so the publish has been
            // handed to the client when send returns.
            output.send(MessageBuilder.withPayload("to mqtt").build());
            assertThat(out.next()).isEqualTo("to mqtt");

            // The failing channel's exception is what sends this message to the dead-letter topic.
            publish(topic + "/fail", "refused");
            assertThat(deadLetters.next()).isEqualTo("refused");
        } finally {
            bindings.forEach(Binding::unbind);
        }
    }

    /**
     * The caller supplies the extension, so a binding can carry settings such as DLT;
     * populateBindingName gives the binding the name the binder uses for it.
     */
    private static ExtendedConsumerProperties<MQTTConsumerProperties> consumer(String name, MQTTConsumerProperties extension) {
        ExtendedConsumerProperties<MQTTConsumerProperties> properties = new ExtendedConsumerProperties<>(extension);
        properties.populateBindingName(name);
        return properties;
    }

    private static ExtendedProducerProperties<MQTTProducerProperties> producer(String name) {
        // Each call builds a fresh extension, so setting async on one producer's properties leaves
        // every other binding's properties unchanged.
        ExtendedProducerProperties<MQTTProducerProperties> properties = new ExtendedProducerProperties<>(new MQTTProducerProperties());
        properties.populateBindingName(name);
        return properties;
    }
}
