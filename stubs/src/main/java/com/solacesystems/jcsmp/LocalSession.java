// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

/**
 * A session on the JVM-wide store: it needs no network, queues exist once named (provisioning is
 * accepted any number of times), and closing does nothing.
 */
final class LocalSession implements JCSMPSession {

  @Override
  public void connect() {}

  @Override
  public void provision(Queue queue, EndpointProperties properties, long flags) {}

  @Override
  public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) {
    return new XMLMessageProducer();
  }

  @Override
  public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishCorrelatingEventHandler handler) {
    return new XMLMessageProducer();
  }

  @Override
  public Browser createBrowser(BrowserProperties properties) {
    return new Browser(properties.endpoint);
  }

  @Override
  public void closeSession() {}
}
