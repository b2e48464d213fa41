// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public final class JCSMPFactory {

  private static final JCSMPFactory INSTANCE = new JCSMPFactory();

  private JCSMPFactory() {}

  public static JCSMPFactory onlyInstance() {
    return INSTANCE;
  }

  public Queue createQueue(String name) {
    return new Queue(name);
  }

  public SDTMap createMap() {
    return new SDTMap();
  }

  /** Only map messages exist in the stand-in. */
  public <T extends BytesXMLMessage> T createMessage(Class<T> type) {
    return type.cast(new MapMessageImpl());
  }
}
