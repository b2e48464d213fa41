/*
 * Reports the health of one producer binding from its outbound Paho message handler, for MQTT v3
 * or v5. Each instance holds a single handler, chosen by the public constructor. health()
 * dispatches on whether the v3 handler is present and logs the resulting status at debug level. A
 * handler that is not running gives UNKNOWN. A running handler gives UP only if the reflectively
 * obtained Paho client is non-null and connected, and DOWN in every other case.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.health;

import static com.jalverex.spring.cloud.stream.binder.mqtt.util.ReflectionUtil.getMqttV3Client;
import static com.jalverex.spring.cloud.stream.binder.mqtt.util.ReflectionUtil.getMqttV5Client;

import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.outbound.Mqttv5PahoMessageHandler;

public class MqttPublisherBindingHealthIndicator implements HealthIndicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MqttPublisherBindingHealthIndicator.class);
    /**
     * Detail-free Health constants reused on every check instead of building a new Health each
     * time.
     */
    private static final Health UP = new Health.Builder().up().build();
    private static final Health DOWN = new Health.Builder().down().build();
    private static final Health UNKNOWN = new Health.Builder().unknown().build();

    /**
     * Exactly one handler is non-null, depending on the public constructor called.
     */
    private final @Nullable MqttPahoMessageHandler mqttV3MessageHandler;
    private final @Nullable Mqttv5PahoMessageHandler mqttV5MessageHandler;

    public MqttPublisherBindingHealthIndicator(MqttPahoMessageHandler mqttV3MessageHandler) {
        this(mqttV3MessageHandler, null);
    }

    public MqttPublisherBindingHealthIndicator(Mqttv5PahoMessageHandler mqttV5MessageHandler) {
        this(null, mqttV5MessageHandler);
    }

    /**
     * Kept private so each instance is tied to one handler type through the public constructors.
     */
    private MqttPublisherBindingHealthIndicator(@Nullable MqttPahoMessageHandler mqttV3MessageHandler,
                                                @Nullable Mqttv5PahoMessageHandler mqttV5MessageHandler) {
        this.mqttV3MessageHandler = mqttV3MessageHandler;
        this.mqttV5MessageHandler = mqttV5MessageHandler;
    }

    @Override
    public Health health() {
        // When the v3 handler is null the instance came from the v5 constructor, so the v5 path is
        // taken.
        Health health = this.mqttV3MessageHandler != null ? doHealthCheckV3() : doHealthCheckV5();
        LOGGER.debug("Performed mqtt binding health check: current health: {}", health.getStatus());
        return health;
    }

    private Health doHealthCheckV3() {
        // UNKNOWN is returned before the client is looked at, so a stopped handler is never
        // reported DOWN.
        if (!this.mqttV3MessageHandler.isRunning()) {
            return UNKNOWN;
        }

        IMqttAsyncClient client = getMqttV3Client(this.mqttV3MessageHandler);
        // A missing client is treated like a disconnected one and yields DOWN.
        return client != null && client.isConnected() ? UP : DOWN;
    }

    private Health doHealthCheckV5() {
        if (!this.mqttV5MessageHandler.isRunning()) {
            return UNKNOWN;
        }

        // The v5 client type is fully qualified because the v3 IMqttAsyncClient import already
        // uses the simple name.
        org.eclipse.paho.mqttv5.client.IMqttAsyncClient client = getMqttV5Client(this.mqttV5MessageHandler);
        return client != null && client.isConnected() ? UP : DOWN;
    }
}
