// The start (README): starts the app under Robolectric as Android does, on the stand-in device, and
// then does the JavaScript side's part: it makes the native-module calls given on the command line
// and prints what each returns, resolves or rejects, and each event the modules emit, as JSON. The
// device (Device) runs what Android runs, takes the user's actions and prints what it shows.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.QueuedWork;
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

import checkin.CheckinServer;

import device.AndroidKeyStoreProvider;
import device.DeviceContentProvider;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;

// The application is created only once the device holds the app's data from --data.
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  private static final Pattern CALL = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)", Pattern.DOTALL);
  private static final Pattern SLEEP = Pattern.compile("sleep\\((\\d+)\\)");
  private static final Pattern ACTION = Pattern.compile("(tap|share|answer|reject|hangup)\\((.*)\\)", Pattern.DOTALL);

  private final List<String> denied = new ArrayList<>();
  private Device device;

  /**
   * The stand-in device: key store, content stores, media that plays any clip, and notifications,
   * full-screen intents and the microphone allowed.
   */
  public static void setUpDevice() {
    setUpDevice(null);
  }

  /** The device, its key store holding the keys saved in the given file (if any). */
  static void setUpDevice(Path keys) {
    AndroidKeyStoreProvider.install();
    if (keys != null && Files.exists(keys)) AndroidKeyStoreProvider.load(keys);
    DeviceContentProvider.install();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT, Manifest.permission.RECORD_AUDIO);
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
    List<String> args = Files.readAllLines(Path.of(System.getProperty("start.args")));
    Path data = null;
    String[] checkin = null;
    for (int i = 0; i + 1 < args.size(); i++) {
      if (args.get(i).equals("--data")) data = path(args.get(++i));
      else if (args.get(i).equals("--checkin")) checkin = args.get(++i).split("[:@]"); // SESSION:TOKEN@PORT
      else if (args.get(i).equals("--deny")) denied.add(args.get(++i));
    }
    // --data: the app's data directory and the key store's keys, kept between runs as a phone keeps them.
    Path appData = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.telmetra.app-dataDir");
    if (data != null && Files.isDirectory(data.resolve("app"))) copy(data.resolve("app"), appData);
    setUpDevice(data == null ? null : data.resolve("keystore"));
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(denied.toArray(new String[0]));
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
    CheckinServer server = checkin == null ? null : new CheckinServer(Integer.parseInt(checkin[2]));
    if (server != null) server.openSession(checkin[0], checkin[1]);
    ActivityController<MainActivity> main = launch();
    MainActivity activity = main.get();
    device = new Device(main, server, checkin == null ? null : checkin[0]);
    reactContext().setDeviceEventListener((name, payload) ->
        System.out.println("event " + name + " " + json(payload)));
    awaitFor(activity, 0, null);
    device.flush();
    for (int i = 0; i < args.size(); i++) {
      Matcher action = ACTION.matcher(args.get(i).trim());
      if (args.get(i).startsWith("--")) {
        i++;
      } else if (SLEEP.matcher(args.get(i)).matches()) {
        awaitFor(activity, Long.parseLong(args.get(i).replaceAll("\\D", "")), null);
      } else if (action.matches()) {
        JSONObject done = device.act(action.group(1), new JSONArray("[" + action.group(2) + "]"));
        awaitFor(activity, 0, null);
        System.out.println(args.get(i) + " => " + done);
      } else {
        System.out.println(args.get(i) + " => " + call(activity, args.get(i)));
      }
      device.flush();
    }
    ((ReactApplication) activity.getApplication()).getReactHost().destroy();
    if (server != null) server.close();
    if (data != null) {
      QueuedWork.waitToFinish();
      if (Files.exists(data.resolve("app"))) {
        try (Stream<Path> old = Files.walk(data.resolve("app"))) {
          for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
      }
      copy(appData, data.resolve("app"));
      AndroidKeyStoreProvider.save(data.resolve("keystore"));
    }
  }

  /** A file named on the command line, relative to where the start was run. */
  static Path path(String name) {
    return Path.of(System.getProperty("start.cwd", "")).resolve(name);
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> paths = Files.walk(from)) {
      for (Path p : (Iterable<Path>) paths::iterator) {
        Path target = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) Files.createDirectories(target);
        else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  private JSONObject call(MainActivity activity, String text) throws Exception {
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
   * is answered as a user who allows it, unless it is refused with --deny.
   */
  private void awaitFor(MainActivity activity, long ms, StartPromise promise) throws InterruptedException {
    PermissionsRequest[] answered = {null};
    runUntil(ms, () -> {
      PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != answered[0]) {
        answered[0] = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
          boolean refused = denied.contains(request.requestedPermissions[i]);
          if (!refused) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
          results[i] = refused ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      }
      try {
        device.step();
      } catch (Exception e) {
        throw new IllegalStateException(e);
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
