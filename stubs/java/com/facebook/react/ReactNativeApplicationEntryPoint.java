// Stand-in for React Native's ReactNativeApplicationEntryPoint. The real one loads React Native's
// native libraries, which have no counterpart on a JVM, so there is nothing to load here.
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  public static void loadReactNative(Context context) {}
}
