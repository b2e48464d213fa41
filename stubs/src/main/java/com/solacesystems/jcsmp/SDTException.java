// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public class SDTException extends Exception {

  public SDTException(String message) {
    super(message);
  }
}
