/*
 * Supplies React Native with the app's own native modules, each built on the same React context,
 * and no view managers.
 */
package com.telmetra.app;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.telmetra.app.calls.IncomingCallModule;

import java.util.Arrays;
import java.util.Collections;

import java.util.List;

/** Registers all app-specific native modules. */
public final class AppModulesPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Twelve modules are built anew on each call; the fixed-size list cannot be added to, so a
        // new module must be appended inside this call.
        return Arrays.asList(
        new LibsignalModule(reactContext),
        new MediaPickerModule(reactContext),
        new PhotoSaveModule(reactContext),
        new VoiceNoteModule(reactContext),
        new Argon2Module(reactContext),
        new IncomingCallModule(reactContext),
        new CallAudioModule(reactContext),
        new EmergencySettingsModule(reactContext),
        new PhoneHistoryModule(reactContext),
        new ShareIntakeModule(reactContext),
        new ShareCardModule(reactContext),
        new IdCheckModule(reactContext));
    }

    @NonNull
    @Override
    public List createViewManagers(
            @NonNull ReactApplicationContext reactContext) {
        // No custom native views are contributed, so this immutable empty list is returned.
        return Collections.emptyList();
    }
}
