// The start (README): starts the app under Robolectric as Android does, on the stand-in device, and
// then does the JavaScript side's part: it makes the native-module calls given on the command line
// and prints what each returns, resolves or rejects, and each event the modules emit, as JSON.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.telmetra.app.MainActivity;

import device.AndroidKeyStoreProvider;
import device.DeviceContentProvider;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)", Pattern.DOTALL);
  private static final Pattern SLEEP = Pattern.compile("sleep\\((\\d+)\\)");

  /**
   * The stand-in device: key store, content stores, media that plays any clip, and notifications
   * and full-screen intents allowed.
   */
  public static void setUpDevice() {
    AndroidKeyStoreProvider.install();
    DeviceContentProvider.install();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT);
  }

  /** Starts MainActivity, created and resumed, which starts the React host and every module. */
  public static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  public static ReactApplicationContext reactContext() {
    Application app = RuntimeEnvironment.getApplication();
    return (ReactApplicationContext) ((ReactApplication) app).getReactHost().getCurrentReactContext();
  }

  /** Lets device time pass on the main looper, as a running device does. */
  public static void runFor(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void run() throws Exception {
    setUpDevice();
    List<String> args = Files.readAllLines(Path.of(System.getProperty("start.args")));
    for (int i = 0; i + 1 < args.size(); i++) {
      boolean sms = args.get(i).equals("--sms");
      if (!sms && !args.get(i).equals("--call")) continue;
      String[] row = args.get(++i).split("@");
      ContentValues values = new ContentValues();
      values.put(sms ? "address" : "number", row[0]);
      values.put("date", Long.parseLong(row[1]));
      RuntimeEnvironment.getApplication().getContentResolver()
          .insert(sms ? Telephony.Sms.Inbox.CONTENT_URI : CallLog.Calls.CONTENT_URI, values);
    }
    MainActivity activity = launch().get();
    reactContext().setDeviceEventListener((name, data) ->
        System.out.println("event " + name + " " + json(data)));
    for (int i = 0; i < args.size(); i++) {
      if (args.get(i).startsWith("--")) {
        i++;
      } else if (SLEEP.matcher(args.get(i)).matches()) {
        awaitFor(activity, Long.parseLong(args.get(i).replaceAll("\\D", "")), null);
      } else {
        System.out.println(args.get(i) + " => " + call(activity, args.get(i)));
      }
    }
    ((ReactApplication) activity.getApplication()).getReactHost().destroy();
  }

  private static JSONObject call(MainActivity activity, String text) throws Exception {
    Matcher m = CALL.matcher(text.trim());
    if (!m.matches()) return new JSONObject().put("error", "not a call: Module.method(args)");
    NativeModule module = reactContext().getNativeModule(m.group(1));
    if (module == null) return new JSONObject().put("error", "no module " + m.group(1));
    if (m.group(2).equals("getConstants")) {
      return new JSONObject().put("return", json(((ReactContextBaseJavaModule) module).getConstants()));
    }
    JSONArray json = new JSONArray("[" + m.group(3) + "]");
    for (Method method : module.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
      if (!method.getName().equals(m.group(2)) || method.getAnnotation(ReactMethod.class) == null
          || types.length - (promised ? 1 : 0) != json.length()) continue;
      Object[] values = new Object[types.length];
      for (int i = 0; i < json.length(); i++) values[i] = convert(json.get(i), types[i]);
      StartPromise promise = new StartPromise();
      if (promised) values[types.length - 1] = promise;
      Object returned = method.invoke(module, values);
      if (!promised) {
        awaitFor(activity, 0, null);
        return new JSONObject().put("return", json(returned));
      }
      awaitFor(activity, 60_000, promise);
      return promise.result != null ? promise.result : new JSONObject().put("error", "no answer within a minute");
    }
    return new JSONObject().put("error", "no method " + m.group(2) + " taking " + json.length() + " arguments");
  }

  /** What JavaScript receives, as JSON. */
  private static Object json(Object value) {
    if (value instanceof WritableMap) value = ((WritableMap) value).toHashMap();
    if (value instanceof WritableArray) value = ((WritableArray) value).toArrayList();
    return value == null ? JSONObject.NULL : JSONObject.wrap(value);
  }

  /** React Native's conversions: a number to the parameter's int or double, the rest as given. */
  private static Object convert(Object value, Class<?> type) {
    if (value == JSONObject.NULL) return null;
    if (type == int.class || type == Integer.class) return ((Number) value).intValue();
    if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
    return value;
  }

  /** Runs the main looper, device time passing with real time, until done or the time is up. */
  public static boolean runUntil(long ms, BooleanSupplier done) throws InterruptedException {
    long end = System.nanoTime() + ms * 1_000_000;
    do {
      runFor(10);
      if (done.getAsBoolean()) return true;
      Thread.sleep(10);
    } while (System.nanoTime() < end);
    return false;
  }

  /**
   * Runs the device until the promise is answered or the time is up; a permission request meanwhile
   * is answered as a user who allows it.
   */
  private static void awaitFor(MainActivity activity, long ms, StartPromise promise) throws InterruptedException {
    PermissionsRequest[] answered = {null};
    runUntil(ms, () -> {
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != answered[0]) {
        answered[0] = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
      }
      return promise != null && promise.result != null;
    });
  }

  private static final class StartPromise implements Promise {
    volatile JSONObject result;

    private JSONObject rejection(String code, String message) {
      try {
        return new JSONObject().put("reject", new JSONObject().put("code", code).put("message", message));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public void resolve(Object value) {
      try {
        result = new JSONObject().put("resolve", json(value));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override public void reject(String code, String message) { result = rejection(code, message); }

    @Override public void reject(String code, Throwable t) { result = rejection(code, t.getMessage()); }

    @Override public void reject(String code, String message, Throwable t) { result = rejection(code, message); }
  }
}
