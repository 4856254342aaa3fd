// Stand-in for the device's SMS inbox, call log and media store, which Robolectric does not have:
// one SQLite table per authority ("sms": the inbox, "call_log", "media"), queried with the
// selection, its arguments and the sort order as given; a URI ending in a number addresses the row
// with that _id. Each media item keeps its bytes in a file of its own, opened through openFile.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import org.robolectric.Robolectric;

public class DeviceContentProvider extends ContentProvider {
  private static final Map<String, String> COLUMNS = Map.of(
      "sms", "address TEXT, date INTEGER, body TEXT",
      "call_log", "number TEXT, date INTEGER, type INTEGER",
      "media", "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER, _data TEXT");

  private String table;
  private SQLiteDatabase db;

  /** Registers the three stores with the device's content resolver. */
  public static void install() {
    for (String authority : COLUMNS.keySet()) {
      Robolectric.buildContentProvider(DeviceContentProvider.class).create(authority);
    }
  }

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    table = info.authority;
    super.attachInfo(context, info);
  }

  @Override
  public boolean onCreate() {
    // Held in memory, so unlike the device's stores no row outlasts the process.
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS.get(table) + ")");
    return true;
  }

  private static boolean hasId(Uri uri) {
    String last = uri.getLastPathSegment();
    return last != null && last.matches("\\d+");
  }

  private static String where(Uri uri, String selection) {
    if (!hasId(uri)) return selection;
    return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
  }

  private static String[] whereArgs(Uri uri, String[] selectionArgs) {
    if (!hasId(uri)) return selectionArgs;
    int n = selectionArgs == null ? 0 : selectionArgs.length;
    String[] args = new String[n + 1];
    args[0] = uri.getLastPathSegment();
    if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
    return args;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // No permission is checked, unlike the device's SMS and call log providers, which require
    // READ_SMS or READ_CALL_LOG; one table serves every URI of an authority, so MediaStore's
    // images, audio and video are not kept apart.
    return db.query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = db.insertOrThrow(table, null, values);
    Uri item = ContentUris.withAppendedId(uri, id);
    if (table.equals("media")) {
      File dir = new File(getContext().getFilesDir(), "media");
      dir.mkdirs();
      ContentValues data = new ContentValues();
      data.put("_data", new File(dir, String.valueOf(id)).getAbsolutePath());
      update(item, data, null, null);
    }
    return item;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
  }

  @Override
  public String getType(Uri uri) {
    // Null for every URI, whereas the device's providers answer with a MIME type.
    return null;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!table.equals("media") || !hasId(uri)) throw new FileNotFoundException(uri.toString());
    try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
      if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
      return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
    }
  }
}
