/*
 * Represents a provisioned consumer destination. It carries the destination name together with the
 * route info for the main route and for the error-handler route that provisioning built for it,
 * and toString reports only the name.
 */
package com.jalverex.spring.cloud.stream.binder.apache.camel.provisioning;

import com.jalverex.spring.cloud.stream.binder.apache.camel.util.CamelRouteInfo;

import lombok.Getter;

import org.springframework.cloud.stream.provisioning.ConsumerDestination;

public class CamelConsumerDestination implements ConsumerDestination {

    private final String destinationName;
    @Getter
    private final CamelRouteInfo camelRouteInfo;
    @Getter
    private final CamelRouteInfo camelErrorRouteInfo;

    public CamelConsumerDestination(String destinationName, CamelRouteInfo camelRouteInfo, CamelRouteInfo camelErrorRouteInfo) {
        // Whitespace is trimmed, so ' orders ' is reported as 'orders'. A null name fails here
        // with a NullPointerException.
        this.destinationName = destinationName.trim();
        this.camelRouteInfo = camelRouteInfo;
        this.camelErrorRouteInfo = camelErrorRouteInfo;
    }

    @Override
    public String getName() {
        return destinationName;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CamelConsumerDestination{");
        sb.append("destinationName='").append(destinationName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
