/*
 * Boots the connector with the shared broker workflow settings plus a third workflow added here,
 * then drives it through an MQTT client and a Spring AMQP RabbitTemplate. Test beans add two
 * ordered consumer interceptors that tag messages. They also add a producer probe on output-2 that
 * records acknowledgment state around publish success into a shared queue, which the async test
 * polls. A last test starts a second application whose validation bean refuses the configuration.
 */
package com.jalverex.connector.mqtt;

import static com.jalverex.connector.mqtt.TestBrokers.RUN;
import static com.jalverex.connector.mqtt.TestBrokers.publish;
import static com.jalverex.connector.mqtt.TestBrokers.subscribe;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalverex.connector.core.customizer.ConfigurationValidation;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ConsumerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptor;
import com.jalverex.connector.core.customizer.ProducerBindingMessageInterceptorFactory;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.health.actuate.endpoint.CompositeHealthDescriptor;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.contributor.Status;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole program as it starts: workflow 0 MQTT to broker, workflow 1 broker to MQTT, and a
 * workflow 2 from MQTT to an async MQTT producer.
 */
@SpringBootTest(classes = {MQTTConnector.class, MQTTConnectorTests.TestInterceptors.class}, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class MQTTConnectorTests {

    // RUN makes destinations unique per test run, so leftovers from earlier runs are not received.
    static final String PREFIX = "connector-" + RUN;
    // Header under which the publish acknowledgment callback travels with a message.
    static final String PUBLISH_ACK = "solace_connector_scst_publishAcknowledgmentCallback";
    /** Inbound ack state around the async publish success: "before->after". */
    static final BlockingQueue<String> ACKS_ON_DELIVERY = new LinkedBlockingQueue<>();

    @DynamicPropertySource
    static void workflows(DynamicPropertyRegistry registry) {
        // Base settings for workflows 0 and 1 come from TestBrokers. The entries below add
        // workflow 2 with no transform, reading and writing MQTT on its own topics with an async
        // producer.
        TestBrokers.workflowProperties("connector").forEach((key, value) -> registry.add(key, () -> value));
        Map.of("solace.connector.workflows.2.transform.enabled", "false",
                "spring.cloud.stream.input-bindings", "input-0;input-1;input-2",
                "spring.cloud.stream.output-bindings", "output-0;output-1;output-2",
                "spring.cloud.stream.bindings.input-2.binder", "mqtt",
                "spring.cloud.stream.bindings.input-2.destination", PREFIX + "/in2",
                "spring.cloud.stream.bindings.output-2.binder", "mqtt",
                "spring.cloud.stream.bindings.output-2.destination", PREFIX + "/out2",
                "spring.cloud.stream.mqtt.bindings.output-2.producer.async", "true")
                .forEach((key, value) -> registry.add(key, () -> value));
    }

    @Autowired
    RabbitTemplate rabbitTemplate;

    @Autowired
    AmqpAdmin amqpAdmin;

    @Autowired
    HealthEndpoint health;

    @Test
    void healthShowsTheMqttBinderAndItsBindingsUp() {
        // Health path binders/mqtt; its bindings component lists each binding on the MQTT binder.
        CompositeHealthDescriptor mqtt = (CompositeHealthDescriptor) health.healthForPath("binders", "mqtt");
        assertThat(mqtt.getStatus()).isEqualTo(Status.UP);
        CompositeHealthDescriptor bindings = (CompositeHealthDescriptor) mqtt.getComponents().get("bindings");
        // input-0 and output-1 are the MQTT ends of workflows 0 and 1, and workflow 2 has both
        // ends on MQTT. output-0 and input-1 belong to the other binder and must not appear.
        assertThat(bindings.getComponents()).containsOnlyKeys("input-0", "output-1", "input-2", "output-2")
                .allSatisfy((binding, bindingHealth) -> assertThat(bindingHealth.getStatus()).isEqualTo(Status.UP));
    }

    @Test
    void mqttToBrokerWithLegacyHeaderTypesAfterInterceptorsInOrder() throws Exception {
        // A non-durable, auto-deleted topic exchange that workflow 0 writes to, with a
        // server-named queue bound by '#' so that every routing key reaches it.
        TopicExchange exchange = new TopicExchange(PREFIX + ".out0", false, true);
        amqpAdmin.declareExchange(exchange);
        Queue queue = amqpAdmin.declareQueue();
        amqpAdmin.declareBinding(BindingBuilder.bind(queue).to(exchange).with("#"));

        // Header values are sent as text. The connector must type priority as the int 5 and
        // dmqEligible as a boolean, and drop userData.
        publish(PREFIX + "/in0", "{\"reading\":1}",
                "solace_priority", "5", "solace_dmqEligible", "true", "solace_userData", "dropped");

        // Waits up to 10 seconds for the forwarded message.
        org.springframework.amqp.core.Message received = rabbitTemplate.receive(queue.getName(), 10_000);
        assertThat(received).isNotNull();
        assertThat(new String(received.getBody())).isEqualTo("{\"reading\":1}");
        assertThat(received.getMessageProperties().getHeaders())
                .containsEntry("solace_priority", 5)
                .containsEntry("solace_dmqEligible", true)
                .doesNotContainKey("solace_userData")
                // the test interceptors run by ascending order, then the legacy one types their "42"
                .containsEntry("trace", "first,second")
                .containsEntry("solace_expiration", 42L);
    }

    @Test
    void brokerToMqtt() throws Exception {
        // Subscribing before the send means the subscription exists when the connector publishes
        // to out2's sibling topic out1.
        try (var subscription = subscribe(PREFIX + "/out1")) {
            // Exchange in1, with the routing key 'any', feeds workflow 1.
            rabbitTemplate.send(PREFIX + ".in1", "any", new org.springframework.amqp.core.Message("to mqtt".getBytes()));
            assertThat(subscription.next()).isEqualTo("to mqtt");
        }
    }

    @Test
    void asyncProducerAcknowledgesTheMqttMessageOnDelivery() throws Exception {
        try (var subscription = subscribe(PREFIX + "/out2")) {
            publish(PREFIX + "/in2", "async");
            assertThat(subscription.next()).isEqualTo("async");
            // 'false->true' means the inbound MQTT message is still unacknowledged when the async
            // publish succeeds, and is acknowledged right after the original callback runs.
            assertThat(ACKS_ON_DELIVERY.poll(10, TimeUnit.SECONDS)).isEqualTo("false->true");
        }
    }

    @Test
    void failingConfigurationValidationStopsTheStart() {
        // A second application with the same main class; the initializer registers a validation
        // bean that refuses every configuration.
        SpringApplicationBuilder application = new SpringApplicationBuilder(MQTTConnector.class)
                .web(WebApplicationType.NONE)
                .initializers(context -> ((GenericApplicationContext) context).registerBean(ConfigurationValidation.class,
                        () -> (consumers, workflow, producers) -> {
                            throw new IllegalArgumentException("refused by validation");
                        }));
        // The 'refused' workflow settings, passed as --key=value command-line arguments.
        String[] args = TestBrokers.workflowProperties("refused").entrySet().stream()
                .map(e -> "--" + e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        // The start must fail, with the validation's message somewhere in the cause chain.
        assertThatThrownBy(() -> application.run(args)).hasStackTraceContaining("refused by validation");
    }

    @TestConfiguration
    static class TestInterceptors {

        @Bean
        ConsumerBindingMessageInterceptorFactory secondInterceptor() {
            // Declared first but with order 10, so it runs after 'first'.
            return new Tracing("second", 10);
        }

        @Bean
        ConsumerBindingMessageInterceptorFactory firstInterceptor() {
            // Order -10 puts it ahead of 'second'.
            return new Tracing("first", -10);
        }

        /** On output-2, records whether the MQTT message is acknowledged before and after the publish success. */
        @Bean
        ProducerBindingMessageInterceptorFactory deliveryProbe() {
            return new ProducerBindingMessageInterceptorFactory() {
                @Override
                public ProducerBindingMessageInterceptor createIfNecessary(String binderType, ProducerProperties properties) {
                    // Only output-2 gets the probe; other bindings get null.
                    return "output-2".equals(properties.getBindingName()) ? TestInterceptors::probe : null;
                }

                @Override
                public int getOrder() {
                    return 0;
                }
            };
        }

        /**
         * Replaces the publish callback with one that calls the original and records the inbound
         * acknowledgment before and after. Both callbacks are read from the message before it is
         * rebuilt.
         */
        private static Message<?> probe(Message<?> message) {
            AcknowledgmentCallback inbound = StaticMessageHeaderAccessor.getAcknowledgmentCallback(message);
            PublishAcknowledgmentCallback callback = (PublishAcknowledgmentCallback) message.getHeaders().get(PUBLISH_ACK);
            return MessageBuilder.fromMessage(message).setHeader(PUBLISH_ACK, new PublishAcknowledgmentCallback() {
                @Override
                public void onPublishSuccess() {
                    // Read before the original callback, which is what acknowledges the inbound
                    // message, as the expected 'false->true' shows.
                    boolean before = inbound.isAcknowledged();
                    callback.onPublishSuccess();
                    ACKS_ON_DELIVERY.add(before + "->" + inbound.isAcknowledged());
                }

                @Override
                public void onPublishFailure(Throwable cause) {
                    callback.onPublishFailure(cause);
                    // A failure records 'failure', so the async test sees that instead of
                    // 'false->true'.
                    ACKS_ON_DELIVERY.add("failure");
                }
            }).build();
        }
    }

    // Consumer interceptor factory for the MQTT binder only. It appends its name to the trace
    // header, so two of them leave 'first,second', and it sets solace_expiration to the string
    // '42' for the legacy interceptor to type. For other binders it returns null.
    record Tracing(String name, int order) implements ConsumerBindingMessageInterceptorFactory {

        @Override
        public ConsumerBindingMessageInterceptor createIfNecessary(String binderType, ConsumerProperties properties) {
            return "mqtt".equals(binderType) ? message -> {
                Object trace = message.getHeaders().get("trace");
                return MessageBuilder.fromMessage(message)
                        .setHeader("trace", trace == null ? name : trace + "," + name)
                        .setHeader("solace_expiration", "42")
                        .build();
            } : null;
        }

        @Override
        public int getOrder() {
            return order;
        }
    }
}
