// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

/** Connection settings; the stand-in connects nowhere, so it holds none. */
public class JCSMPProperties {}
