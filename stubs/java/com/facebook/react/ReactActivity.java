// Stand-in for React Native's ReactActivity: hands its lifecycle to the React host through its
// delegate and its permission results to the module that asked.
package com.facebook.react;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/**
 * Only create, resume and destroy reach the delegate here, while React Native's ReactActivity also
 * hands pause and back presses on to it.
 */
public abstract class ReactActivity extends FragmentActivity implements PermissionAwareActivity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();
  private PermissionListener permissionListener;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (permissionListener != null
        && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }
}
