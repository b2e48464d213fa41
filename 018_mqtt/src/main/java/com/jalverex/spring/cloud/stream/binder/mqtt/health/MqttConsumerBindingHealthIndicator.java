/*
 * Reports the health of one consumer binding from its Paho inbound channel adapter, either MQTT v3
 * or v5. The public constructor used decides which adapter is held, and health() runs the v3 check
 * when the v3 adapter is set and otherwise the v5 one. A stopped adapter yields UNKNOWN. A running
 * adapter yields UP only when its underlying async client, fetched through ReflectionUtil, exists
 * and is connected, and DOWN otherwise.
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
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.inbound.Mqttv5PahoMessageDrivenChannelAdapter;

public class MqttConsumerBindingHealthIndicator implements HealthIndicator {
    private static final Logger LOGGER = LoggerFactory.getLogger(MqttConsumerBindingHealthIndicator.class);

    /**
     * The public constructors set exactly one of these two adapters, leaving the other null.
     */
    private final @Nullable MqttPahoMessageDrivenChannelAdapter mqttV3ChannelAdapter;
    private final @Nullable Mqttv5PahoMessageDrivenChannelAdapter mqttV5ChannelAdapter;
    /**
     * Immutable Health constants with no details, shared by every call and every instance.
     */
    private static final Health UP = new Health.Builder().up().build();
    private static final Health DOWN = new Health.Builder().down().build();
    private static final Health UNKNOWN = new Health.Builder().unknown().build();

    public MqttConsumerBindingHealthIndicator(MqttPahoMessageDrivenChannelAdapter mqttV3ChannelAdapter) {
        this(mqttV3ChannelAdapter, null);
    }

    public MqttConsumerBindingHealthIndicator(Mqttv5PahoMessageDrivenChannelAdapter mqttV5ChannelAdapter) {
        this(null, mqttV5ChannelAdapter);
    }

    /**
     * Private, so callers choose a protocol version only by passing one adapter type to a public
     * constructor.
     */
    private MqttConsumerBindingHealthIndicator(@Nullable MqttPahoMessageDrivenChannelAdapter mqttV3ChannelAdapter,
                                               @Nullable Mqttv5PahoMessageDrivenChannelAdapter mqttV5ChannelAdapter) {
        this.mqttV3ChannelAdapter = mqttV3ChannelAdapter;
        this.mqttV5ChannelAdapter = mqttV5ChannelAdapter;
    }

    @Override
    public Health health() {
        // A null v3 adapter means the v5 constructor was used, so the v5 check runs.
        Health health = this.mqttV3ChannelAdapter != null ? doHealthCheckV3() : doHealthCheckV5();
        LOGGER.debug("Performed mqtt binding health check: current health: {}", health.getStatus());
        return health;
    }

    private Health doHealthCheckV3() {
        // A stopped adapter reports UNKNOWN instead of DOWN because its connection state is not
        // meaningful while stopped.
        if (!this.mqttV3ChannelAdapter.isRunning()) {
            return UNKNOWN;
        }

        IMqttAsyncClient client = getMqttV3Client(this.mqttV3ChannelAdapter);
        // A client that cannot be obtained counts as DOWN, the same as a disconnected one.
        return client != null && client.isConnected() ? UP : DOWN;
    }

    private Health doHealthCheckV5() {
        // Same rule as the v3 check: stopped means UNKNOWN, whatever the client state.
        if (!this.mqttV5ChannelAdapter.isRunning()) {
            return UNKNOWN;
        }

        org.eclipse.paho.mqttv5.client.IMqttAsyncClient client = getMqttV5Client(this.mqttV5ChannelAdapter);
        return client != null && client.isConnected() ? UP : DOWN;
    }
}
