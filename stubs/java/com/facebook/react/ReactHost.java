// Stand-in for React Native's ReactHost. Instead of starting JavaScript, starting the host creates
// the React application context and every package's native modules, which the start then calls.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactHost {
  private final Context context;
  private final List<ReactPackage> packages;
  private ReactApplicationContext reactContext;

  public ReactHost(Context context, List<ReactPackage> packages) {
    this.context = context;
    this.packages = packages;
  }

  public synchronized ReactContext start() {
    if (reactContext == null) {
      ReactApplicationContext created = new ReactApplicationContext(context);
      for (ReactPackage reactPackage : packages) {
        for (NativeModule module : reactPackage.createNativeModules(created)) {
          created.addNativeModule(module);
        }
      }
      reactContext = created;
    }
    return reactContext;
  }

  public synchronized ReactContext getCurrentReactContext() {
    return reactContext;
  }

  public void onHostResume(Activity activity) {
    start().setCurrentActivity(activity);
  }

  public synchronized void onHostDestroy(Activity activity) {
    if (reactContext != null && reactContext.getCurrentActivity() == activity) {
      reactContext.setCurrentActivity(null);
    }
  }

  /** Tears the React context down: every module is invalidated. */
  public synchronized void destroy() {
    if (reactContext == null) return;
    for (NativeModule module : reactContext.getNativeModules().values()) {
      module.invalidate();
    }
    reactContext = null;
  }
}
