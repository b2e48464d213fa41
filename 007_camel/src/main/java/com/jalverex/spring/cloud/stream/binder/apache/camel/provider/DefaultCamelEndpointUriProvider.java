package com.jalverex.spring.cloud.stream.binder.apache.camel.provider;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Appends the query parameters to the destination. Values are passed RAW, so Camel hands them to
 * the endpoint unchanged (a password holding '&', '+' or '%' stays intact).
 */
public class DefaultCamelEndpointUriProvider implements CamelEndpointUriProvider {

    @Override
    public String createUri(String destination, Map<String, String> queryParameters) {
        // Entries with a null value are dropped. Parameters keep the map's iteration order.
        String query = queryParameters.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .map(e -> e.getKey() + "=" + raw(e.getValue()))
                .collect(Collectors.joining("&"));
        // No parameters remain, so the destination is returned as given, without a trailing '?'.
        if (query.isEmpty()) {
            return destination;
        }
        // Example: "jms:q?x=1" with {a=b} gives "jms:q?x=1&a=RAW{b}", and "jms:q" gives
        // "jms:q?a=RAW{b}".
        return destination + (destination.contains("?") ? "&" : "?") + query;
    }

    private static String raw(String value) {
        // RAW{...} ends at the first '}', RAW(...) at the first ')': pick the one the value allows
        return value.contains("}") ? "RAW(" + value + ")" : "RAW{" + value + "}";
    }
}
