/*
 * Supplies capabilities for consumer bindings of the mongocdc binder type. Each create call wraps
 * the binding's name in a fixed holder that declares acknowledgment through a callback header.
 */
package com.jalverex.microintegration.cdc.mongodb.customizer;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public final class MongocdcConsumerBindingCapabilitiesFactory
    implements ConsumerBindingCapabilitiesFactory {

  @Override
  public String getBinderType() {
    return "mongocdc";
  }

  @Override
  public ConsumerBindingCapabilities create(ConsumerProperties properties) {
    // A new holder is built per call, so each binding gets its own instance carrying only its
    // name.
    return new MongocdcConsumerBindingCapabilities(properties.getBindingName());
  }

  private static final class MongocdcConsumerBindingCapabilities
      implements ConsumerBindingCapabilities {
    private final String bindingName;

    public MongocdcConsumerBindingCapabilities(String bindingName) {
      this.bindingName = bindingName;
    }

    @Override
    public String getBindingName() {
      return bindingName;
    }

    @Override
    public ConsumerAckMode getAcknowledgmentMode() {
      return ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
    }
  }
}
