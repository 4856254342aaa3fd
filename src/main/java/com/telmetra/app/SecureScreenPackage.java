package com.telmetra.app;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import j7.o_2;

import java.util.List;

public final class SecureScreenPackage implements T2.B_2 {
  /**
   * Registers only the secure-screen native module and no view managers.
   */
  @Override public List<NativeModule> createNativeModules(ReactApplicationContext c) {
    return o_2.d(new SecureScreenModule(c));
  }
  @Override public List<ViewManager<?,?>> createViewManagers(ReactApplicationContext c) { return o_2.k(); }
}
