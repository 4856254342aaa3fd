/*
 * Registers exactly one native module, SecureScreenModule, built with the React context, and no
 * view managers. MainApplication adds this package to the React host's list.
 */
package com.telmetra.app;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;

import java.util.List;

public final class SecureScreenPackage implements com.facebook.react.ReactPackage {
  @Override public List<NativeModule> createNativeModules(ReactApplicationContext c) {
    return Collections.singletonList(new SecureScreenModule(c));
  }
  @Override public List<ViewManager<?,?>> createViewManagers(ReactApplicationContext c) { return Collections.emptyList(); }
}
