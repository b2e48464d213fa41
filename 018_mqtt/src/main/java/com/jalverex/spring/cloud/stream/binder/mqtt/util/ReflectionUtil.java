/*
 * Reads the private Paho client field of Spring Integration's MQTT v3 and v5 inbound adapters and
 * outbound handlers by reflection. Each public overload names the owning class and field, "client"
 * for v3 and "mqttClient" for v5. It then casts the result of one shared lookup. No state is kept,
 * so the field is found again on every call.
 */
package com.jalverex.spring.cloud.stream.binder.mqtt.util;

import java.lang.reflect.Field;

import org.jspecify.annotations.Nullable;
import org.springframework.integration.mqtt.inbound.MqttPahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.inbound.Mqttv5PahoMessageDrivenChannelAdapter;
import org.springframework.integration.mqtt.outbound.MqttPahoMessageHandler;
import org.springframework.integration.mqtt.outbound.Mqttv5PahoMessageHandler;
import org.springframework.util.ReflectionUtils;

/**
 * Reads the Paho client of Spring Integration's MQTT adapters and handlers, which expose no getter
 * for it. Returns null when the component or its field is missing or no client is connected yet.
 */
public final class ReflectionUtil {

    /**
     * Private so these static helpers are never instantiated.
     */
    private ReflectionUtil() {
    }

    public static org.eclipse.paho.client.mqttv3.@Nullable IMqttAsyncClient getMqttV3Client(@Nullable MqttPahoMessageDrivenChannelAdapter adapter) {
        return (org.eclipse.paho.client.mqttv3.IMqttAsyncClient) read(MqttPahoMessageDrivenChannelAdapter.class, "client", adapter);
    }

    public static org.eclipse.paho.client.mqttv3.@Nullable IMqttAsyncClient getMqttV3Client(@Nullable MqttPahoMessageHandler handler) {
        return (org.eclipse.paho.client.mqttv3.IMqttAsyncClient) read(MqttPahoMessageHandler.class, "client", handler);
    }

    /**
     * The v5 classes keep the client under "mqttClient", not "client".
     */
    public static org.eclipse.paho.mqttv5.client.@Nullable IMqttAsyncClient getMqttV5Client(@Nullable Mqttv5PahoMessageDrivenChannelAdapter adapter) {
        return (org.eclipse.paho.mqttv5.client.IMqttAsyncClient) read(Mqttv5PahoMessageDrivenChannelAdapter.class, "mqttClient", adapter);
    }

    public static org.eclipse.paho.mqttv5.client.@Nullable IMqttAsyncClient getMqttV5Client(@Nullable Mqttv5PahoMessageHandler handler) {
        return (org.eclipse.paho.mqttv5.client.IMqttAsyncClient) read(Mqttv5PahoMessageHandler.class, "mqttClient", handler);
    }

    private static @Nullable Object read(Class<?> owner, String fieldName, @Nullable Object target) {
        Field field = ReflectionUtils.findField(owner, fieldName);
        // A null target, or a field the library does not declare under this name, yields null
        // instead of an exception.
        if (target == null || field == null) {
            return null;
        }
        // Needed because the field is not public; without it getField would fail on access.
        ReflectionUtils.makeAccessible(field);
        // Returns the field's current value, which is null while no client has been created yet;
        // the caller's cast lets null through.
        return ReflectionUtils.getField(field, target);
    }
}
