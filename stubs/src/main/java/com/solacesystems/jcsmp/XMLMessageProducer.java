// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

import java.io.IOException;
import java.util.Map;

/** Sends synchronously into the JVM-wide store; the publish event handler is never called. */
public final class XMLMessageProducer {

  XMLMessageProducer() {}

  /** Replaces the queue's last message with a copy of this map message and saves it. */
  public void send(BytesXMLMessage message, Queue queue) throws JCSMPException {
    // Non-map messages throw ClassCastException, unlike JCSMP's send.
    SDTMap map = ((MapMessage) message).getMap();
    try {
      LastValueStore.replace(queue.getName(), map == null ? Map.of() : map.values);
    } catch (IOException e) {
      throw new JCSMPException("Can't save queue " + queue.getName(), e);
    }
  }

  public void close() {}
}
