// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public class BrowserProperties {

  Queue endpoint;

  public void setEndpoint(Queue endpoint) {
    this.endpoint = endpoint;
  }

  /** Not used: the stand-in's queues hold one message. */
  public void setTransportWindowSize(int size) {}
}
