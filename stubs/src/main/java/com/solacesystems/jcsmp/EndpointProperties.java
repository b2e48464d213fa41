// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

/** Queue settings; the stand-in's queues have no quota or access type, so the values are not used. */
public class EndpointProperties {

  public void setQuota(int quota) {}

  public void setAccessType(int accessType) {}
}
