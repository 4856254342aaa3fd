// Stand-in for React Native's ReactActivityDelegate: starts the application's React host for the
// activity and reports the activity's lifecycle to it.
package com.facebook.react;

public class ReactActivityDelegate {
  private final ReactActivity activity;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  private ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate() {
    getReactHost().start();
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }
}
