// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public class JCSMPException extends Exception {

  public JCSMPException(String message) {
    super(message);
  }

  public JCSMPException(String message, Throwable cause) {
    super(message, cause);
  }
}
