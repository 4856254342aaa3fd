/*
 * sharePng decodes the base64 PNG, stages it and launches a chooser for ACTION_SEND with the
 * returned URI, granting read access. Any failure after decoding clears the staged file and
 * rejects with E_SHARE_CARD.
 */
package com.telmetra.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import kotlin.jvm.internal.Intrinsics;

// opens the system share sheet for a rendered PNG card.
// the PNG is staged by ShareCardProvider's companion and shared through the content URI it returns.
public final class ShareCardModule extends ReactContextBaseJavaModule {
  public ShareCardModule(ReactApplicationContext ctx) { super(ctx); }
  @Override public String getName() { return "ShareCard"; }

  // drops the staged PNG
  @ReactMethod public void clear() { ShareCardProvider.Companion.clearStaged(); }

  @ReactMethod public void sharePng(String base64, Promise promise) {
    Intrinsics.checkNotNullParameter(base64, "base64"); Intrinsics.checkNotNullParameter(promise, "promise");
    try {
      byte[] bytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
      // Rejects before staging, so nothing needs clearing here.
      if (bytes.length == 0) { promise.reject("E_SHARE_CARD", "empty image"); return; }

      ReactApplicationContext rc = getReactApplicationContext();
      Uri uri = ShareCardProvider.Companion.stagePng(rc, bytes);

      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("image/png");
      send.putExtra(Intent.EXTRA_STREAM, uri);
      // The URI goes into both EXTRA_STREAM and ClipData, and the chooser also carries the read
      // grant, so the app the user picks can open it.
      send.setClipData(ClipData.newRawUri(null, uri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Intent chooser = Intent.createChooser(send, null);
      chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      Activity activity = rc.getCurrentActivity();
      // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
      if (activity != null) activity.startActivity(chooser);
      else { chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); rc.startActivity(chooser); }
      // Resolves once the chooser is started, not when anything is actually shared.
      promise.resolve(true);
    } catch (Exception e) {
      ShareCardProvider.Companion.clearStaged();
      String msg = e.getMessage();
      promise.reject("E_SHARE_CARD", msg != null ? msg : "could not open the share menu");
    }
  }
}
