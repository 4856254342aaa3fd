/*
 * Hands React Native one background-state native module and no view managers.
 */
package com.telmetra.app;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;

import java.util.List;

public final class AppBackgroundPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A fresh module is made for each React context this is called with; the returned list is
        // immutable.
        return Collections.singletonList(new AppBackgroundModule(reactContext));
    }

    @NonNull
    @Override
    public List createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
