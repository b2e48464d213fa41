// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public interface JCSMPSession {

  void connect() throws JCSMPException;

  void provision(Queue queue, EndpointProperties properties, long flags) throws JCSMPException;

  XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) throws JCSMPException;

  XMLMessageProducer getMessageProducer(JCSMPStreamingPublishCorrelatingEventHandler handler)
      throws JCSMPException;

  Browser createBrowser(BrowserProperties properties) throws JCSMPException;

  void closeSession();
}
