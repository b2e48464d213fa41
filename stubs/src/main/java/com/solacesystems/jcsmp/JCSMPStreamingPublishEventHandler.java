// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

public interface JCSMPStreamingPublishEventHandler {

  void responseReceived(String messageID);

  void handleError(String messageID, JCSMPException cause, long timestamp);
}
