// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

/** Makes sessions on the JVM-wide store; the properties and the second argument are not used. */
public class SpringJCSMPFactory {

  public SpringJCSMPFactory(JCSMPProperties properties, Object unused) {}

  public JCSMPSession createSession() throws JCSMPException {
    return new LocalSession();
  }
}
