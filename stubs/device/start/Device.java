// The stand-in device as the start runs it (README). It runs what Android runs for the app:
// services the app starts and stops, Telecom accepting the app's incoming calls and showing their
// incoming-call UI, intents for MainActivity delivered to the running one (singleTask), and the
// Settings app's "Safety and emergency" page. It takes a user's actions (tap, share, answer,
// reject, hangup) and prints each change the user would see as a "device" line.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.Window;
import android.view.WindowManager;

import checkin.CheckinServer;

import com.telmetra.app.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

final class Device {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
  private final ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
  private final ActivityController<MainActivity> main;
  private final CheckinServer checkin;
  private final String session;
  private final List<String> lines = new ArrayList<>();
  private final Map<Integer, String> shown = new HashMap<>();
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<String, Connection> calls = new HashMap<>();
  private final Set<Long> pictures = new HashSet<>();
  private String window = "";
  private int toasts;
  private int incoming;
  private int startId;
  private boolean vibrating;
  private boolean safe;

  Device(ActivityController<MainActivity> main, CheckinServer checkin, String session) {
    this.main = main;
    this.checkin = checkin;
    this.session = session;
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(
        "com.android.settings", "com.android.settings.Settings$SafetyAndEmergencySettingsActivity"));
  }

  /** Runs what Android runs for the app since the last step and notes each change it shows. */
  void step() throws Exception {
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      String name = started.getComponent().getClassName();
      note("service started", name);
      Intent intent = started;
      // One counter numbers the start requests of every service, whereas Android numbers each
      // service's own; a service is created on its first start and kept until a stop request names
      // it.
      services.computeIfAbsent(name, n -> Robolectric.buildService(serviceClass(n), intent).create())
          .withIntent(started).startCommand(0, ++startId);
    }
    for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
      ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
      if (service == null) continue;
      service.destroy();
      note("service stopped", stopped.getComponent().getClassName());
    }
    List<ShadowTelecomManager.IncomingCallRecord> records = telecom.getAllIncomingCalls();
    for (; incoming < records.size(); incoming++) {
      // Every call the app reports as incoming is accepted and keyed by the part after the URI
      // scheme, so answer, reject and hangup name a call that way.
      Connection connection = telecom.allowIncomingCall(records.get(incoming));
      calls.put(connection.getAddress().getSchemeSpecificPart(), connection);
      connection.onShowIncomingCallUi();
    }
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      JSONObject line = new JSONObject().putOpt("action", started.getAction())
          .putOpt("component", started.getComponent() == null ? null : started.getComponent().getClassName())
          .putOpt("data", started.getDataString());
      Intent target = started.getParcelableExtra(Intent.EXTRA_INTENT);
      if (Intent.ACTION_CHOOSER.equals(started.getAction()) && target != null) {
        Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
        line.put("targetType", target.getType()).putOpt("stream", stream)
            .put("readableBytes", readable(stream, target.getFlags()));
      }
      note("activity started", line);
      // Only intents for MainActivity reach the app; any other activity, such as the chooser or
      // the Settings page, is printed and never opened, so MainActivity stays in front, unlike on
      // a device.
      if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
        main.newIntent(started);
      }
    }
    Map<Integer, String> now = new HashMap<>();
    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
      Notification n = posted.getNotification();
      JSONArray actions = new JSONArray();
      for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
        actions.put(action.title.toString());
      }
      now.put(posted.getId(), new JSONObject().put("id", posted.getId()).put("channel", n.getChannelId())
          .putOpt("title", Objects.toString(n.extras.getCharSequence(Notification.EXTRA_TITLE), null))
          .putOpt("text", Objects.toString(n.extras.getCharSequence(Notification.EXTRA_TEXT), null))
          .put("actions", actions).put("ongoing", (n.flags & Notification.FLAG_ONGOING_EVENT) != 0).toString());
    }
    for (Map.Entry<Integer, String> posted : now.entrySet()) {
      String before = shown.get(posted.getKey());
      if (!posted.getValue().equals(before)) {
        lines.add("device notification " + (before == null ? "posted " : "updated ") + posted.getValue());
      }
    }
    for (Integer id : shown.keySet()) {
      if (!now.containsKey(id)) note("notification removed", new JSONObject().put("id", id));
    }
    shown.clear();
    shown.putAll(now);
    Window w = main.get().getWindow();
    Drawable background = w.getDecorView().getBackground();
    String state = new JSONObject()
        .put("secure", (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0)
        .put("keepScreenOn", (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        .put("background", background instanceof ColorDrawable
            ? String.format("#%08X", ((ColorDrawable) background).getColor())
            : background == null ? "none" : background.getClass().getSimpleName()).toString();
    if (!state.equals(window)) lines.add("device window " + (window = state));
    for (; toasts < ShadowToast.shownToastCount(); toasts++) {
      note("toast", ShadowToast.getTextOfLatestToast());
    }
    if (vibrator.isVibrating() && !vibrating) note("vibration", new JSONObject().put("ms", vibrator.getMilliseconds()));
    vibrating = vibrator.isVibrating();
    // Lists what the images URI returns, each _id printed once; a row still marked pending is held
    // back until the app clears is_pending.
    try (Cursor c = app.getContentResolver().query(
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
        new String[] {"_id", "_display_name", "relative_path", "mime_type", "_data"}, "is_pending IS NOT 1", null, null)) {
      while (c.moveToNext()) {
        if (!pictures.add(c.getLong(0))) continue;
        note("gallery", new JSONObject().put("name", c.getString(1)).putOpt("path", c.getString(2))
            .put("mime", c.getString(3)).put("size", new File(c.getString(4)).length()));
      }
    }
    if (checkin != null && !safe && (safe = checkin.isSafe(session))) lines.add("checkin " + session + " safe");
  }

  /** Prints the changes noted since the last flush. */
  void flush() {
    lines.forEach(System.out::println);
    lines.clear();
  }

  /** A user's action: tap(ID[, "ACTION"]), share("MIME", "TEXT or FILE"), answer/reject/hangup("CID"). */
  JSONObject act(String name, JSONArray args) throws Exception {
    if (name.equals("share")) {
      String mime = args.getString(0);
      Intent send = new Intent(Intent.ACTION_SEND).setClass(app, MainActivity.class).setType(mime);
      if (mime.startsWith("text/")) send.putExtra(Intent.EXTRA_TEXT, args.getString(1));
      else send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(AppStart.path(args.getString(1)).toAbsolutePath().toFile()));
      main.newIntent(send);
    } else if (name.equals("tap")) {
      Notification n = null;
      for (StatusBarNotification posted : notifications.getActiveNotifications()) {
        if (posted.getId() == args.getInt(0)) n = posted.getNotification();
      }
      if (n == null) return new JSONObject().put("error", "no notification " + args.getInt(0));
      PendingIntent intent = n.contentIntent;
      if (args.length() > 1) {
        intent = null;
        for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
          if (action.title.toString().equals(args.getString(1))) intent = action.actionIntent;
        }
        if (intent == null) return new JSONObject().put("error", "no action " + args.getString(1));
      } else if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
        notifications.cancel(args.getInt(0));
      }
      // With no content intent and no action named, the tap only cancels a notification that has
      // FLAG_AUTO_CANCEL.
      if (intent != null) intent.send();
    } else {
      Connection call = calls.get(args.getString(0));
      if (call == null) return new JSONObject().put("error", "no call " + args.getString(0));
      if (name.equals("answer")) call.onAnswer();
      else if (name.equals("reject")) call.onReject();
      else call.onDisconnect();
    }
    return new JSONObject().put("done", true);
  }

  private void note(String what, Object value) {
    lines.add("device " + what + " " + (value instanceof JSONObject ? value : JSONObject.quote(value.toString())));
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Service> serviceClass(String name) {
    try {
      return (Class<? extends Service>) Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The bytes the app picked from the chooser reads from the stream, with the grant it was given. */
  private long readable(Uri stream, int flags) {
    // A stream sent without the read grant counts as 0 bytes, as does any failure to open or read
    // it.
    if (stream == null || (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) return 0;
    try (InputStream in = app.getContentResolver().openInputStream(stream)) {
      return in.readAllBytes().length;
    } catch (Exception e) {
      return 0;
    }
  }
}
