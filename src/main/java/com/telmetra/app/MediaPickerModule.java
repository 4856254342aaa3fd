package com.telmetra.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public final class MediaPickerModule extends ReactContextBaseJavaModule {
  public MediaPickerModule(ReactApplicationContext ctx) { super(ctx); }
  @Override public String getName() { return "MediaPicker"; }
}
