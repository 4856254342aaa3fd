/*
 * Registers the device information native module with React Native and contributes no view
 * managers.
 */
package com.telmetra.app;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;

import java.util.List;

public final class DeviceInfoPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Returns an immutable one-element list holding a new module instance.
        return Collections.singletonList(new DeviceInfoModule(reactContext));
    }

    @NonNull
    @Override
    public List createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
