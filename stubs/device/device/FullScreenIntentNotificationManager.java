// Stand-in for the device's answer to canUseFullScreenIntent, which Robolectric leaves at false: as
// Android 14 does, it follows whether the app holds USE_FULL_SCREEN_INTENT.
package device;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class FullScreenIntentNotificationManager extends ShadowNotificationManager {
  @Implementation(minSdk = 34)
  protected boolean canUseFullScreenIntent() {
    return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT)
        == PackageManager.PERMISSION_GRANTED;
  }
}
