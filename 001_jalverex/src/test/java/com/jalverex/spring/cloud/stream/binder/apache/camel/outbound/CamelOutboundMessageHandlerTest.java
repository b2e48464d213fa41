/*
 * Checks that, with async sends, an exception thrown inside the route reaches the publish
 * acknowledgment callback as its cause and also reaches the handler's error channel.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.outbound;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.spring.cloud.stream.binder.apache.camel.properties.CamelProducerProperties;
import com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning.CamelProducerDestination;
import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.support.MessageBuilder;

class CamelOutboundMessageHandlerTest {

    @Test
    void aFailedAsyncSendIsReportedAsAFailure() throws Exception {
        try (DefaultCamelContext camel = new DefaultCamelContext()) {
            camel.addRoutes(new RouteBuilder() {
                @Override
                public void configure() {
                    // Camel leaves this route stopped. The expected 'write failed' can only come
                    // from the route itself, so the test relies on the handler starting it.
                    from("direct:terminal/out").routeId("terminal/out").autoStartup(false)
                            .throwException(new IllegalStateException("write failed"));
                }
            });
            camel.start();
            ExtendedProducerProperties<CamelProducerProperties> properties = new ExtendedProducerProperties<>(new CamelProducerProperties());
            // With async on, handleMessage returns without throwing and the outcome arrives
            // through the callback.
            properties.getExtension().setAsync(true);
            // Error channel given to the handler; the failure must also show up here.
            QueueChannel errors = new QueueChannel();
            CamelOutboundMessageHandler handler = new CamelOutboundMessageHandler(
                    new CamelProducerDestination("out", new CamelRouteInfo("terminal/out", "direct:terminal/out")),
                    properties, errors, camel, new StaticApplicationContext(), camel.createProducerTemplate());
            handler.start();

            CompletableFuture<Throwable> outcome = new CompletableFuture<>();
            // The callback travels in this header. A success completes the future with null, which
            // makes the message assertion below fail.
            handler.handleMessage(MessageBuilder.withPayload("x").setHeader("solace_connector_scst_publishAcknowledgmentCallback",
                    new PublishAcknowledgmentCallback() {
                        public void onPublishSuccess() { outcome.complete(null); }
                        public void onPublishFailure(Throwable cause) { outcome.complete(cause); }
                    }).build());

            // Waits up to 10 seconds, since the async outcome arrives after handleMessage returns.
            assertThat(outcome.get(10, TimeUnit.SECONDS)).hasMessage("write failed");
            // receive waits up to 10 000 ms for the error message.
            assertThat(errors.receive(10_000)).isNotNull();
        }
    }
}
