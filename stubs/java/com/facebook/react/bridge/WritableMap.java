// Stand-in for React Native's WritableMap: a map handed to JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * WritableMap is a plain class over a HashMap here, while React Native's WritableMap is an
 * interface.
 */
public class WritableMap {
  private final HashMap<String, Object> values = new HashMap<>();

  public void putString(String key, String value) { values.put(key, value); }

  public void putBoolean(String key, boolean value) { values.put(key, value); }

  public void putInt(String key, int value) { values.put(key, value); }

  public void putDouble(String key, double value) { values.put(key, value); }

  public void putMap(String key, WritableMap value) { values.put(key, value.toHashMap()); }

  public void putArray(String key, WritableArray value) { values.put(key, value.toArrayList()); }

  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(values);
  }
}
