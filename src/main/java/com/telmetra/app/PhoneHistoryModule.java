/*
 * Gives JavaScript, under the name "PhoneHistory", checks and requests for the SMS and call-log
 * read permissions. It also offers a query for numbers seen recently in the SMS inbox and the call
 * log. requestPermissions parks its promise in pendingPromise and asks the current activity to
 * prompt. The activity later calls onRequestPermissionsResult, which settles that promise with
 * freshly rechecked grants. recentNumbers reads whichever sources are granted and merges them
 * through considerRecentNumber into one entry per number.
 */
package com.telmetra.app;

import kotlin.text.StringsKt;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.provider.Telephony;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public final class PhoneHistoryModule extends ReactContextBaseJavaModule implements PermissionListener {
  /**
   * Marks permission results as belonging to this module; results carrying any other code are left
   * to other listeners.
   */
  private final int REQ_CODE = 7311;
  /**
   * Promise of the one request in flight. Null means none is pending; while it is set, further
   * requests are rejected as busy.
   */
  private com.facebook.react.bridge.Promise pendingPromise;

  public PhoneHistoryModule(com.facebook.react.bridge.ReactApplicationContext reactCtx) {
    super(reactCtx);
  }

  @Override public String getName() {
    return "PhoneHistory";
  }

  /**
   * Checks against the application context, so it works even with no activity in front.
   */
  private boolean granted(String p) {
    return getReactApplicationContext().checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
  }

  // keeps, per trimmed number, the latest timestamp seen and the kind it came from
  private static void considerRecentNumber(HashMap<String, kotlin.Pair<Long, String>> seen, String number, long at, String kind) {
    if (number == null) return;
    String key = StringsKt.trim(number).toString();
    if (key.length() == 0) return;
    kotlin.Pair<Long, String> previous = seen.get(key);
    if (previous == null || at > previous.getFirst()) {
      seen.put(key, new kotlin.Pair<>(at, kind));
    }
  }

  /**
   * Reports current grants without prompting, e.g. resolving {sms: true, callLog: false}.
   */
  @ReactMethod
  public void hasPermissions(com.facebook.react.bridge.Promise promise) {
    com.facebook.react.bridge.WritableMap res = Arguments.createMap();
    res.putBoolean("sms", granted(Manifest.permission.READ_SMS));
    res.putBoolean("callLog", granted(Manifest.permission.READ_CALL_LOG));
    promise.resolve(res);
  }

  @ReactMethod
  public void requestPermissions(com.facebook.react.bridge.Promise promise) {
    Activity ctx = getReactApplicationContext().getCurrentActivity();
    // The prompt needs an activity that can route results back to this listener, so without one
    // the call fails at once.
    if (!(ctx instanceof PermissionAwareActivity)) {
      promise.reject("no_activity", "no foreground activity to request permissions");
      return;
    }
    // already granted both -> resolve directly
    if (granted(Manifest.permission.READ_SMS) && granted(Manifest.permission.READ_CALL_LOG)) {
      com.facebook.react.bridge.WritableMap res = Arguments.createMap();
      res.putBoolean("sms", true);
      res.putBoolean("callLog", true);
      promise.resolve(res);
      return;
    }
    if (pendingPromise != null) {
      promise.reject("busy", "a permission request is already in progress");
      return;
    }
    pendingPromise = promise;
    // Both permissions go into one prompt, even when one of them is already granted.
    String[] perms = new String[] { Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG };
    ((PermissionAwareActivity) ctx).requestPermissions(perms, REQ_CODE, this);
  }

  @ReactMethod
  public void recentNumbers(int days, com.facebook.react.bridge.Promise promise) {
    try {
      // cutoff is `days` back from now, in local millis (sms date + call-log date columns are ms-epoch)
      long cutoff = System.currentTimeMillis() - (long)days * (24L * 60L * 60L * 1000L);
      // number -> (lastMs, kind)
      HashMap<String, kotlin.Pair<Long, String>> seen = new HashMap<>();
      // Each source is read only when its permission is granted, so a missing grant yields fewer
      // entries rather than an error.
      if (granted(Manifest.permission.READ_SMS)) {
        // Only the inbox is queried, filtered by date in the provider. For example, days = 7 gives
        // cutoff = now − 604,800,000 ms.
        android.database.Cursor cur = getReactApplicationContext().getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { "address", "date" }, "date >= ?", new String[] { String.valueOf(cutoff) }, "date DESC");
        try {
          if (cur != null) {
            int iAddr = cur.getColumnIndex("address");
            int iDate = cur.getColumnIndex("date");
            while (cur.moveToNext()) {
              // A missing column gives a null address, which is skipped, or a date of 0.
              String addr = iAddr >= 0 ? cur.getString(iAddr) : null;
              long date = iDate >= 0 ? cur.getLong(iDate) : 0L;
              considerRecentNumber(seen, addr, date, "text");
            }
          }
        } finally {
          if (cur != null) cur.close();
        }
      }
      if (granted(Manifest.permission.READ_CALL_LOG)) {
        // Same query shape against the call log, using its number column; these rows are tagged
        // "call".
        android.database.Cursor cur = getReactApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "number", "date" }, "date >= ?", new String[] { String.valueOf(cutoff) }, "date DESC");
        try {
          if (cur != null) {
            int iNum = cur.getColumnIndex("number");
            int iDate = cur.getColumnIndex("date");
            while (cur.moveToNext()) {
              String num = iNum >= 0 ? cur.getString(iNum) : null;
              long date = iDate >= 0 ? cur.getLong(iDate) : 0L;
              considerRecentNumber(seen, num, date, "call");
            }
          }
        } finally {
          if (cur != null) cur.close();
        }
      }
      com.facebook.react.bridge.WritableArray arr = Arguments.createArray();
      // HashMap iteration order is unspecified, so the returned array is not sorted by time.
      for (Map.Entry<String, kotlin.Pair<Long, String>> e : seen.entrySet()) {
        String num = e.getKey();
        kotlin.Pair<Long, String> pc = e.getValue();
        com.facebook.react.bridge.WritableMap m = Arguments.createMap();
        m.putString("number", num);
        m.putString("kind", pc.getSecond());
        // The long millis become a double for JS; this is exact for values below 2^53.
        m.putDouble("at", pc.getFirst());
        arr.pushMap(m);
      }
      promise.resolve(arr);
    } catch (Exception e) {
      // Any provider or cursor failure rejects the whole call and drops results already gathered.
      promise.reject("read_failed", e.getMessage(), e);
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Returning false reports results for other request codes as not handled here.
    if (requestCode != REQ_CODE) return false;
    // The slot is cleared before resolving so a new request can start. The result comes from
    // rechecking grants, not from grantResults.
    com.facebook.react.bridge.Promise promise = pendingPromise;
    pendingPromise = null;
    com.facebook.react.bridge.WritableMap res = Arguments.createMap();
    res.putBoolean("sms", granted(Manifest.permission.READ_SMS));
    res.putBoolean("callLog", granted(Manifest.permission.READ_CALL_LOG));
    if (promise != null) promise.resolve(res);
    return true;
  }
}
