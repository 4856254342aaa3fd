/*
 * React Native package that hands the bridge exactly one native module, a PanicNotificationModule
 * built on the given context, and no view managers. The lists are raw List types.
 */
package com.telmetra.app;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public final class AppReactPackage implements com.facebook.react.ReactPackage {
    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new PanicNotificationModule(reactContext));
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
