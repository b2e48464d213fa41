package com.jalverex.connector.mqtt;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;

/**
 * The local Mosquitto and RabbitMQ as the tests use them: names unique to this run, Paho clients.
 */
final class TestBrokers {

    static final String URL = "tcp://127.0.0.1:1883";
    /**
     * The first eight characters of a random UUID, such as "1a2b3c4d". It is static, so every test
     * class loaded in one JVM shares the same prefix.
     */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private TestBrokers() {
    }

    /**
     * Destinations of the program's two workflows, unique per run and context; the RabbitMQ queue
     * and exchanges the bindings declare go away after the run.
     */
    static Map<String, String> workflowProperties(String context) {
        // With context "binder", the prefix is "binder-1a2b3c4d". output-0 and input-1, the
        // bindings given rabbit settings, take '.' names, while input-0 and output-1 take '/'
        // topic levels.
        String prefix = context + "-" + RUN;
        return Map.of(
                "spring.cloud.stream.bindings.input-0.destination", prefix + "/in0",
                "spring.cloud.stream.bindings.output-0.destination", prefix + ".out0",
                "spring.cloud.stream.bindings.input-1.destination", prefix + ".in1",
                "spring.cloud.stream.bindings.output-1.destination", prefix + "/out1",
                "spring.cloud.stream.rabbit.bindings.output-0.producer.declare-exchange", "false",
                "spring.cloud.stream.rabbit.bindings.input-1.consumer.exchange-auto-delete", "true",
                "spring.cloud.stream.rabbit.bindings.input-1.consumer.expires", "60000");
    }

    /** Publishes a v5 message at QoS 1, with user properties given as name, value, name, value... */
    static void publish(String topic, String payload, String... userProperties) throws Exception {
        var client = new org.eclipse.paho.mqttv5.client.MqttClient(URL, "test-" + UUID.randomUUID(),
                new org.eclipse.paho.mqttv5.client.persist.MemoryPersistence());
        client.connect();
        List<UserProperty> properties = new ArrayList<>();
        // Arguments are read in name, value pairs: ("solace_priority", "5") gives one
        // UserProperty. An odd count makes the last name read past the array and throw.
        for (int i = 0; i < userProperties.length; i += 2) {
            properties.add(new UserProperty(userProperties[i], userProperties[i + 1]));
        }
        MqttProperties mqttProperties = new MqttProperties();
        mqttProperties.setUserProperties(properties);
        // QoS 1, not retained; the synchronous Paho client returns only after the publish
        // completes, so the disconnect that follows does not drop it.
        client.publish(topic, new MqttMessage(payload.getBytes(UTF_8), 1, false, mqttProperties));
        client.disconnect();
        client.close();
    }

    /** A subscription; payloads arrive as text. */
    static Subscription subscribe(String topic) throws MqttException {
        MqttClient client = new MqttClient(URL, "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
        // The listener runs on the client's callback thread and hands text payloads to the test
        // thread through the queue; subscribe returns after the broker acknowledges it, so later
        // publishes reach it.
        client.subscribe(topic, 1, (t, m) -> payloads.add(new String(m.getPayload(), UTF_8)));
        return new Subscription(client, payloads);
    }

    record Subscription(MqttClient client, BlockingQueue<String> payloads) implements AutoCloseable {

        String next() throws InterruptedException {
            // Returns null after ten seconds without a message, so an equality assertion fails
            // instead of the test blocking.
            return payloads.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws MqttException {
            // Disconnect comes before close, which releases the client's resources.
            client.disconnect();
            client.close();
        }
    }
}
