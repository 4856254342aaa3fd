// Stand-in for React Native's ReactContext: the context the native modules share, which knows the
// current activity, finds modules by name and hands device events on to JavaScript's listener.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private volatile Activity currentActivity;
  private volatile BiConsumer<String, Object> deviceEventListener;

  public ReactContext(Context base) {
    super(base);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  /** Registers a module; a second module under a name already taken is refused. */
  public void addNativeModule(NativeModule module) {
    if (modules.putIfAbsent(module.getName(), module) != null) {
      throw new IllegalStateException("Native module " + module.getName() + " is registered twice");
    }
  }

  public NativeModule getNativeModule(String name) {
    return modules.get(name);
  }

  public Map<String, NativeModule> getNativeModules() {
    return modules;
  }

  public void setDeviceEventListener(BiConsumer<String, Object> listener) {
    deviceEventListener = listener;
  }

  public void emitDeviceEvent(String eventName, Object data) {
    BiConsumer<String, Object> listener = deviceEventListener;
    if (listener != null) listener.accept(eventName, data);
  }
}
