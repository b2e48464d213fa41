// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
package com.solacesystems.jcsmp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A map of String values (every caller stores Strings); safe to change while a send copies it. */
public final class SDTMap {

  final Map<String, String> values = new ConcurrentHashMap<>();

  SDTMap() {}

  SDTMap(Map<String, String> values) {
    this.values.putAll(values);
  }

  public void putString(String key, String value) throws SDTException {
    values.put(key, value);
  }

  public void putObject(String key, Object value) throws SDTException {
    // Stores the value's text, so null becomes "null"; JCSMP keeps the typed object.
    values.put(key, String.valueOf(value));
  }

  public String getString(String key) throws SDTException {
    return values.get(key);
  }

  public boolean containsKey(String key) {
    return values.containsKey(key);
  }

  public Object remove(String key) {
    return values.remove(key);
  }

  public void clear() {
    values.clear();
  }

  public Set<String> keySet() {
    return values.keySet();
  }
}
