// Stand-in for React Native's generated PackageList: the autolinked packages.
package com.facebook.react;

import android.app.Application;

import com.imagepicker.ImagePickerPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.asList(new ImagePickerPackage()));
  }
}
