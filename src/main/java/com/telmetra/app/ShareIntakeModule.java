package com.telmetra.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes in what other apps share to MainActivity (ACTION_SEND of text or an image) and hands it to
 * JS once, as "ShareIntake".
 */
public final class ShareIntakeModule extends ReactContextBaseJavaModule {
  // Last share taken from an intent, kept until JS consumes it.
  private static volatile WritableMap pendingShare;

  public ShareIntakeModule(ReactApplicationContext ctx) { super(ctx); }
  @Override public String getName() { return "ShareIntake"; }

  /** Keeps the item of an ACTION_SEND intent as the pending share; other intents are ignored. */
  public static void handleIntent(Activity activity, Intent intent) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) || intent.getType() == null) return;
    String type = intent.getType();
    WritableMap share = Arguments.createMap();
    share.putString("mimeType", type);
    if (type.startsWith("text/")) {
      String text = intent.getStringExtra(Intent.EXTRA_TEXT);
      if (text == null) return;
      share.putString("text", text);
    } else {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream == null) return;
      // Copied now, while the activity holds the read grant, so JS gets a file of its own.
      File copy = new File(activity.getCacheDir(), "shared_" + System.currentTimeMillis());
      try (InputStream in = activity.getContentResolver().openInputStream(stream);
           OutputStream out = new FileOutputStream(copy)) {
        if (in == null) return;
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
      } catch (Exception e) {
        Log.w("ShareIntake", "could not copy the shared item: " + e.getMessage());
        return;
      }
      share.putString("uri", Uri.fromFile(copy).toString());
    }
    pendingShare = share;
  }

  // Read-and-clear, so each share is handed out only once; null when none is pending.
  @ReactMethod public void consumePendingShare(Promise promise) {
    WritableMap share = pendingShare;
    pendingShare = null;
    promise.resolve(share);
  }
}
