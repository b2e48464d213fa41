// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

final class MapMessageImpl implements MapMessage {

  private SDTMap map;

  @Override
  public void setMap(SDTMap map) {
    this.map = map;
  }

  @Override
  public SDTMap getMap() {
    return map;
  }
}
