package com.telmetra.app;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

public class DeviceDataTest extends AppHarness {
  private static final long DAY = 86_400_000L;

  private void insert(Uri store, String column, String number, long date) {
    ContentValues row = new ContentValues();
    row.put(column, number);
    row.put("date", date);
    app.getContentResolver().insert(store, row);
  }

  @Test
  public void phoneHistoryPermissionsAreReportedAndAskedForOneRequestAtATime() {
    PhoneHistoryModule history = module("PhoneHistory");
    assertEquals(Map.of("sms", false, "callLog", false), call(history::hasPermissions).value());
    Answer asked = new Answer();
    history.requestPermissions(asked);
    assertEquals("busy", call(history::requestPermissions).code());
    PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
    assertArrayEquals(new String[] {READ_SMS, READ_CALL_LOG}, request.requestedPermissions);
    shadowOf(app).grantPermissions(READ_SMS, READ_CALL_LOG);
    activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
    assertEquals(Map.of("sms", true, "callLog", true), asked.value());
    assertEquals(Map.of("sms", true, "callLog", true), call(history::hasPermissions).value());
    activity.pause().stop().destroy();
    assertEquals("no_activity", call(history::requestPermissions).code());
  }

  @Test
  public void recentNumbersKeepEachNumbersLatestTextOrCallInTheWindow() {
    long now = System.currentTimeMillis();
    insert(Telephony.Sms.Inbox.CONTENT_URI, "address", " +4411 ", now - DAY);
    insert(CallLog.Calls.CONTENT_URI, "number", "+4411", now - 60_000);
    insert(Telephony.Sms.Inbox.CONTENT_URI, "address", "+4422", now - 2 * DAY);
    insert(CallLog.Calls.CONTENT_URI, "number", "+4422", now - 3 * DAY);
    insert(CallLog.Calls.CONTENT_URI, "number", "+4433", now - 40 * DAY);
    PhoneHistoryModule history = module("PhoneHistory");
    assertEquals(List.of(), call(answer -> history.recentNumbers(30, answer)).value());
    shadowOf(app).grantPermissions(READ_SMS, READ_CALL_LOG);
    Map<Object, String> latest = new HashMap<>();
    for (Map<String, Object> seen : call(answer -> history.recentNumbers(30, answer)).<List<Map<String, Object>>>value()) {
      latest.put(seen.get("number"), seen.get("kind") + "@" + seen.get("at"));
    }
    assertEquals(Map.of("+4411", "call@" + (double) (now - 60_000), "+4422", "text@" + (double) (now - 2 * DAY)), latest);
  }

  @Test
  public void photoSavePutsThePictureInTheGallery() throws Exception {
    PhotoSaveModule photos = module("PhotoSave");
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 7};
    assertEquals(true, call(answer -> photos.save("image/png", Base64.encodeToString(png, Base64.DEFAULT), answer)).value());
    Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    try (Cursor item = app.getContentResolver().query(images, null, null, null, null)) {
      assertTrue(item.moveToFirst());
      assertTrue(item.getString(item.getColumnIndex("_display_name")).matches("iFantasy_\\d+\\.png"));
      assertEquals("Pictures/iFantasy", item.getString(item.getColumnIndex("relative_path")));
      assertEquals(0, item.getInt(item.getColumnIndex("is_pending")));
      Uri saved = ContentUris.withAppendedId(images, item.getLong(item.getColumnIndex("_id")));
      try (InputStream in = app.getContentResolver().openInputStream(saved)) {
        assertArrayEquals(png, in.readAllBytes());
      }
    }
    assertEquals("Saved to your gallery", ShadowToast.getTextOfLatestToast());
    assertEquals("save_failed", call(answer -> photos.save("image/png", "", answer)).code());
  }

  @Test
  public void voiceNoteKeepsClipsOfAtLeast600ms() throws InterruptedException {
    VoiceNoteModule voice = module("VoiceNote");
    assertNull(call(voice::stop).value());
    assertEquals(true, call(voice::start).value());
    Thread.sleep(650);
    Map<String, Object> clip = call(voice::stop).value();
    assertEquals("audio/mp4", clip.get("mime"));
    assertTrue((Double) clip.get("durationMs") >= 650);
    byte[] mp4 = Base64.decode((String) clip.get("b64"), Base64.NO_WRAP);
    assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.US_ASCII));
    call(voice::start).value();
    runFor(100);
    assertNull(call(voice::stop).value());
    call(voice::start).value();
    voice.cancel();
    assertNull(call(voice::stop).value());
    shadowOf(app).denyPermissions(RECORD_AUDIO);
    assertEquals("rec_failed", call(voice::start).code());
    assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("vn_")).length);
  }

  @Test
  public void voiceNotePlaybackResolvesWhenTheClipEndsOrIsStopped() {
    VoiceNoteModule voice = module("VoiceNote");
    String clip = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);
    Answer played = new Answer();
    voice.play("audio/mp4", clip, played);
    runFor(500);
    assertFalse(played.settled);
    runFor(600);
    assertEquals(true, played.value());
    Answer stopped = new Answer();
    voice.play("audio/mp4", clip, stopped);
    voice.stopPlaying();
    assertEquals(true, stopped.value());
    assertEquals("play_failed", call(answer -> voice.play("audio/mp4", "A", answer)).code());
    ShadowMediaPlayer.setMediaInfoProvider(source -> null); // a clip the device cannot play
    assertEquals("play_failed", call(answer -> voice.play("audio/mp4", clip, answer)).code());
    assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("vp_")).length);
  }

  @Test
  public void ringtoneLoopsOnlyWhileTheRingerIsOn() {
    CallAudioModule audio = module("CallAudio");
    assertEquals(true, call(audio::startRingtone).value());
    MediaPlayer ringtone = ReflectionHelpers.getField(audio, "ringtone");
    assertTrue(ringtone.isPlaying() && ringtone.isLooping());
    assertEquals(true, call(audio::stopRingtone).value());
    assertNull(ReflectionHelpers.getField(audio, "ringtone"));
    app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
    assertEquals(false, call(audio::startRingtone).value());
  }

  @Test
  public void ringbackPlaysTheRingbackToneUntilStopped() {
    CallAudioModule audio = module("CallAudio");
    assertEquals(true, call(audio::startRingback).value());
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
    assertEquals(true, call(audio::stopRingback).value());
    assertNull(ReflectionHelpers.getField(audio, "ringback"));
  }
}
