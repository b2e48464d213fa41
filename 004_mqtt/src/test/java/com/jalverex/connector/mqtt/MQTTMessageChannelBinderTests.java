package com.jalverex.connector.mqtt;

import static com.jalverex.connector.mqtt.TestBrokers.RUN;
import static com.jalverex.connector.mqtt.TestBrokers.publish;
import static com.jalverex.connector.mqtt.TestBrokers.subscribe;
import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.spring.cloud.stream.binder.mqtt.MQTTMessageChannelBinder;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTConsumerProperties;
import com.jalverex.spring.cloud.stream.binder.mqtt.properties.MQTTProducerProperties;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.stream.binder.BinderFactory;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

/**
 * The MQTT binder as the program's context builds it (v5 by default, v3 by mqtt.java.version),
 * bound to test channels.
 */
@SpringBootTest(classes = MQTTConnector.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class MQTTMessageChannelBinderTests {

    @DynamicPropertySource
    static void workflows(DynamicPropertyRegistry registry) {
        TestBrokers.workflowProperties("binder").forEach((key, value) -> registry.add(key, () -> value));
    }

    @Autowired
    BinderFactory binderFactory;

    @Test
    void consumesProducesAndDeadLettersWithV5() throws Exception {
        consumeProduceAndDeadLetter(binderFactory, "v5");
    }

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

    static void consumeProduceAndDeadLetter(BinderFactory binderFactory, String version) throws Exception {
        MQTTMessageChannelBinder binder = (MQTTMessageChannelBinder) binderFactory.getBinder("mqtt", MessageChannel.class);
        String topic = "binder-" + RUN + "/" + version;

        BlockingQueue<Message<?>> received = new LinkedBlockingQueue<>();
        DirectChannel input = new DirectChannel();
        input.subscribe(received::add);
        DirectChannel failing = new DirectChannel();
        failing.subscribe(message -> {
            throw new IllegalStateException("handling fails");
        });
        MQTTConsumerProperties deadLettering = new MQTTConsumerProperties();
        deadLettering.setDltEnabled(true);
        DirectChannel output = new DirectChannel();
        List<Binding<MessageChannel>> bindings = List.of(
                binder.bindConsumer(topic + "/in", "test", input, consumer("in-" + version, new MQTTConsumerProperties())),
                binder.bindConsumer(topic + "/fail", "test", failing, consumer("fail-" + version, deadLettering)),
                binder.bindProducer(topic + "/out", output, producer("out-" + version)));
        try (var out = subscribe(topic + "/out"); var deadLetters = subscribe("dlt/" + topic + "/fail")) {
            publish(topic + "/in", "hello", "solace_priority", "5");
            Message<?> message = received.poll(10, TimeUnit.SECONDS);
            assertThat(message).isNotNull();
            Object payload = message.getPayload();
            assertThat(payload instanceof byte[] bytes ? new String(bytes) : payload).isEqualTo("hello");
            assertThat(message.getHeaders())
                    .containsEntry("mqtt_receivedTopic", topic + "/in")
                    .containsEntry("mqtt_receivedQos", 1)
                    .containsEntry("mqtt_version", version)
                    .containsKeys("sourceData", "acknowledgmentCallback");
            if (version.equals("v5")) {
                assertThat(message.getHeaders()).containsEntry("solace_priority", "5");
            }

            output.send(MessageBuilder.withPayload("to mqtt").build());
            assertThat(out.next()).isEqualTo("to mqtt");

            publish(topic + "/fail", "refused");
            assertThat(deadLetters.next()).isEqualTo("refused");
        } finally {
            bindings.forEach(Binding::unbind);
        }
    }

    private static ExtendedConsumerProperties<MQTTConsumerProperties> consumer(String name, MQTTConsumerProperties extension) {
        ExtendedConsumerProperties<MQTTConsumerProperties> properties = new ExtendedConsumerProperties<>(extension);
        properties.populateBindingName(name);
        return properties;
    }

    private static ExtendedProducerProperties<MQTTProducerProperties> producer(String name) {
        ExtendedProducerProperties<MQTTProducerProperties> properties = new ExtendedProducerProperties<>(new MQTTProducerProperties());
        properties.populateBindingName(name);
        return properties;
    }
}
