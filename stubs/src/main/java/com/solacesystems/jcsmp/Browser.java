// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

import java.io.IOException;
import java.util.Map;

/** Returns the queue's last message once, without waiting and without removing it; closing does nothing. */
public final class Browser {

  private final Queue queue;
  private Map<String, String> returned;

  Browser(Queue queue) {
    this.queue = queue;
  }

  /** The queue's last message if this browser has not returned it yet, else null. */
  public synchronized BytesXMLMessage getNext(int timeoutMillis) throws JCSMPException {
    Map<String, String> last;
    try {
      last = LastValueStore.last(queue.getName());
    } catch (IOException e) {
      throw new JCSMPException("Can't read queue " + queue.getName(), e);
    }
    if (last == null || last == returned) {
      return null;
    }
    returned = last;
    MapMessageImpl message = new MapMessageImpl();
    message.setMap(new SDTMap(last));
    return message;
  }

  public void close() {}
}
