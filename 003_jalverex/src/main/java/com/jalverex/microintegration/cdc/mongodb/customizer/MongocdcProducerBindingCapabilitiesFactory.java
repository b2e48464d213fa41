/*
 * Mirrors the consumer factory for producer bindings of the mongocdc binder type. The create
 * method captures the binding name in a fixed holder whose acknowledgment mode is asynchronous
 * through a callback header.
 */
package com.jalverex.microintegration.cdc.mongodb.customizer;

import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ProducerProperties;

public final class MongocdcProducerBindingCapabilitiesFactory
    implements ProducerBindingCapabilitiesFactory {

  @Override
  public String getBinderType() {
    return "mongocdc";
  }

  @Override
  public ProducerBindingCapabilities create(ProducerProperties properties) {
    return new MongocdcProducerBindingCapabilities(properties.getBindingName());
  }

  private static final class MongocdcProducerBindingCapabilities
      implements ProducerBindingCapabilities {

    private final String bindingName;

    /**
     * The constructor is private, so instances come only from create in the enclosing factory.
     */
    private MongocdcProducerBindingCapabilities(String bindingName) {
      this.bindingName = bindingName;
    }

    @Override
    public String getBindingName() {
      return bindingName;
    }

    @Override
    public ProducerAckMode getAcknowledgmentMode() {
      return ProducerAckMode.ASYNC_BY_CALLBACK_HEADER;
    }
  }
}
