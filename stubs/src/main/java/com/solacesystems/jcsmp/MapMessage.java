// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public interface MapMessage extends BytesXMLMessage {

  void setMap(SDTMap map);

  /** May be null when no map was set. */
  SDTMap getMap();
}
