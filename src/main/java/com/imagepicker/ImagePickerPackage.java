/*
 * Exposes the image picker native module to React Native by name. Lookups come through getModule,
 * while the info provider describes the same single "ImagePicker" entry, so the two names must
 * stay identical.
 */
package com.imagepicker;

import com.facebook.react.BaseReactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ImagePickerPackage extends BaseReactPackage {

  @Override
  public NativeModule getModule(final String name, final ReactApplicationContext context) {
    // Only an exact, case-sensitive match on "ImagePicker" builds a module; each matching call
    // creates a new instance.
    if (name.equals("ImagePicker")) {
      return new ImagePickerModule(context);
    }
    else {
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();

      moduleInfos.put(
              "ImagePicker",
              new ReactModuleInfo(
                      "ImagePicker",
                      "ImagePicker",
                      false,
                      false,
                      true,
                      false,
                      true // isTurboModule
              ));
      return moduleInfos;
    };
  }
}
