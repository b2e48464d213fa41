/*
 * Represents a provisioned producer destination, made of a trimmed name plus the route info of the
 * route built for it.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import lombok.Getter;

import org.springframework.cloud.stream.provisioning.ProducerDestination;

public class CamelProducerDestination implements ProducerDestination {

    private final String destinationName;
    @Getter
    private final CamelRouteInfo camelRouteInfo;

    public CamelProducerDestination(String destinationName, CamelRouteInfo camelRouteInfo) {
        // Trimming makes ' orders ' and 'orders' yield the same destination name.
        this.destinationName = destinationName.trim();
        this.camelRouteInfo = camelRouteInfo;
    }

    @Override
    public String getName() {
        return destinationName;
    }

    /**
     * The partition index is ignored, so every partition maps to the single destination name.
     */
    @Override
    public String getNameForPartition(int partition) {
        return destinationName;
    }

    @Override
    public String toString() {
        // Only the name appears here, and the route info is left out.
        final StringBuilder sb = new StringBuilder("CamelProducerDestination{");
        sb.append("destinationName='").append(destinationName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
