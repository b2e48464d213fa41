// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public final class Queue {

  private final String name;

  Queue(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
