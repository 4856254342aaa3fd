/*
 * Decodes the base64 image, inserts a MediaStore image row and streams the bytes into it. On
 * Android Q and later it then clears the pending flag so the image becomes visible. Success and
 * failure each post a short toast and settle the promise with true or a save_failed rejection.
 */
package com.telmetra.app;

import kotlin.text.StringsKt;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import kotlin.jvm.internal.Intrinsics;

// saves a base64-encoded image from JS into the phone gallery through MediaStore
public final class PhotoSaveModule extends ReactContextBaseJavaModule {
  public PhotoSaveModule(ReactApplicationContext ctx) { super(ctx); }
  @Override public String getName() { return "PhotoSave"; }

  /**
   * Posts to the main looper so the toast is shown on the UI thread, whatever thread save runs on.
   */
  private void toast(final String msg) {
    new Handler(Looper.getMainLooper()).post(() ->
        Toast.makeText(getReactApplicationContext(), msg, Toast.LENGTH_SHORT).show());
  }

  @ReactMethod public void save(String mime, String b64, Promise promise) {
    Intrinsics.checkNotNullParameter(mime, "mime"); Intrinsics.checkNotNullParameter(b64, "b64"); Intrinsics.checkNotNullParameter(promise, "promise");
    try {
      // Invalid base64 throws IllegalArgumentException, which the outer catch turns into a
      // rejection.
      byte[] bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
      if (bytes.length == 0) throw new Exception("empty image");
      // Uses a case-sensitive substring match: "image/png" gives png, "image/webp" gives webp.
      // Anything else, e.g. "image/gif", gives jpg, while the stored MIME type stays as passed.
      String ext = StringsKt.contains(mime, "png", false) ? "png" : (StringsKt.contains(mime, "webp", false) ? "webp" : "jpg");
      String name = "iFantasy_" + System.currentTimeMillis() + "." + ext;

      ContentResolver resolver = getReactApplicationContext().getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      values.put(MediaStore.Images.Media.MIME_TYPE, mime);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // lands under Pictures/iFantasy and stays pending until the bytes are written
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/iFantasy");
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
      }
      // On Q and later the row goes to the primary external volume; older versions use the legacy
      // external images URI with no subfolder.
      Uri coll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      Uri item = resolver.insert(coll, values);
      if (item == null) throw new Exception("MediaStore insert returned null");
      // Try-with-resources closes the stream before the pending flag is cleared.
      try (java.io.OutputStream out = resolver.openOutputStream(item)) {
        if (out == null) throw new Exception("could not open output stream");
        out.write(bytes); out.flush();
      } catch (Exception e) {
        // A row whose bytes were not written is removed again.
        resolver.delete(item, null, null);
        throw e;
      }
      // Clearing IS_PENDING publishes the finished file; before Q no pending flag was ever set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.clear();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        resolver.update(item, values, null, null);
      }
      toast("Saved to your gallery");
      promise.resolve(true);
    } catch (Exception e) {
      toast("Couldn't save the photo");
      promise.reject("save_failed", e.getMessage() != null ? e.getMessage() : "could not save photo", e);
    }
  }
}
