package com.telmetra.app;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;

import kotlin.io.FilesKt;

/**
 * In-app voice note recorder + playback. Records AAC/M4A and hands the bytes
 * to JS as base64; plays clips handed back from JS as base64.
 */
public final class VoiceNoteModule extends ReactContextBaseJavaModule {
    private MediaRecorder recorder;
    private File outFile;
    private long startedAt;
    private MediaPlayer player;
    private File playFile;
    private Promise playPromise;

    public VoiceNoteModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "VoiceNote";
    }

    @ReactMethod
    public void start(@NonNull com.facebook.react.bridge.Promise promise) {
        File file = null;
        MediaRecorder rec = null;
        try {
            // Releases any earlier recorder and deletes its partial file first, so calling start
            // twice without stop leaves no recorder or temp file behind.
            cleanupRecorder();
            file = File.createTempFile("vn_", ".m4a", getReactApplicationContext().getCacheDir());
            // The Context-taking constructor exists only from API 31; older releases have only the
            // no-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                rec = new MediaRecorder(getReactApplicationContext());
            } else {
                //noinspection deprecation
                rec = new MediaRecorder();
            }
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then output file, then prepare and start. Any other order throws
            // IllegalStateException.
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioEncodingBitRate(64_000);
            rec.setAudioSamplingRate(44_100);
            rec.setOutputFile(file.getAbsolutePath());
            rec.prepare();
            rec.start();
            // Fields are set only after start succeeds, so stop finds a recorder only when one is
            // actually running.
            recorder = rec;
            outFile = file;
            startedAt = System.currentTimeMillis();
            promise.resolve(true);
        } catch (Exception e) {
            cleanupRecorder();
            // This call's recorder and file are not in the fields yet, so they are dropped here.
            if (rec != null) rec.release();
            if (file != null) file.delete();
            String msg = e.getMessage();
            promise.reject("rec_failed", msg != null ? msg : "could not start recording", e);
        }
    }

    /**
     * Finalise the recording and return `{ mime, b64, durationMs }`, or null if no
     * recording is running, stopping fails or the clip is shorter than 600 ms.
     */
    @ReactMethod
    public void stop(@NonNull com.facebook.react.bridge.Promise promise) {
        MediaRecorder rec = recorder;
        File file = outFile;
        if (rec == null || file == null) {
            promise.resolve(null);
            return;
        }
        // Wall-clock time from start to stop. For example, started at 10 000 and stopped at 10 450
        // gives 450 ms.
        long durationMs = System.currentTimeMillis() - startedAt;
        // Fields are cleared before stopping, so a start or cancel during this call cannot reset
        // this recorder or delete this file.
        recorder = null;
        outFile = null;
        try {
            rec.stop();
        } catch (Exception ignored) {
            // Stop failed (e.g. no valid audio was written): discard.
            try { rec.reset(); rec.release(); } catch (Exception ignored2) {}
            file.delete();
            promise.resolve(null);
            return;
        }
        try {
            rec.reset();
            rec.release();
        } catch (Exception ignored) {}
        try {
            // Short taps count as no clip rather than an error: 599 ms resolves null, while 600 ms
            // is kept.
            if (durationMs < 600) {
                file.delete();
                promise.resolve(null);
                return;
            }
            byte[] bytes = FilesKt.readBytes(file);
            // The temp file is removed once the bytes are in memory; the catch below also deletes
            // it if reading fails.
            file.delete();
            // NO_WRAP keeps the whole clip on one line with no inserted newlines.
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            WritableMap map = Arguments.createMap();
            map.putString("mime", "audio/mp4");
            map.putString("b64", b64);
            // Stored as a double because WritableMap has no long setter.
            map.putDouble("durationMs", durationMs);
            promise.resolve(map);
        } catch (Exception e) {
            file.delete();
            String msg = e.getMessage();
            promise.reject("read_failed", msg != null ? msg : "could not read recording", e);
        }
    }

    /** Discard an in-progress recording without producing a clip. */
    @ReactMethod
    public void cancel() {
        cleanupRecorder();
    }

    /**
     * Write the clip to a temp file and play it. The promise is kept and resolved
     * once playback completes, fails or is stopped; any earlier pending playback
     * is stopped and its promise resolved first.
     */
    @ReactMethod
    public void play(@NonNull String mime, @NonNull String b64, @NonNull com.facebook.react.bridge.Promise promise) {
        File file = null;
        MediaPlayer mp = null;
        try {
            // Any earlier playback is stopped, its file deleted and its promise resolved true
            // before this clip starts.
            stopPlaybackInternal(true);
            // Malformed base64 throws IllegalArgumentException, which is reported as play_failed.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            file = File.createTempFile("vp_", ".m4a", getReactApplicationContext().getCacheDir());
            FilesKt.writeBytes(file, bytes);
            mp = new MediaPlayer();
            mp.setDataSource(file.getAbsolutePath());
            mp.setOnCompletionListener(p -> stopPlaybackInternal(true));
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked.
            mp.setOnErrorListener((p, what, extra) -> {
                stopPlaybackInternal(true);
                return true;
            });
            mp.prepare();
            mp.start();
            // Stored only after start succeeds; on failure the promise is rejected and never kept,
            // and this call's player and file are dropped.
            player = mp;
            playFile = file;
            playPromise = promise;
        } catch (Exception e) {
            if (mp != null) mp.release();
            if (file != null) file.delete();
            String msg = e.getMessage();
            promise.reject("play_failed", msg != null ? msg : "could not play voice note", e);
        }
    }

    /** Stop playback and delete the temp clip. Idempotent. */
    @ReactMethod
    public void stopPlaying() {
        stopPlaybackInternal(true);
    }

    /**
     * Fields are nulled even when reset, release or delete throws, so a later start begins from a
     * clean state.
     */
    private void cleanupRecorder() {
        try {
            if (recorder != null) {
                recorder.reset();
                recorder.release();
            }
        } catch (Exception ignored) {}
        recorder = null;
        try {
            if (outFile != null) {
                outFile.delete();
            }
        } catch (Exception ignored) {}
        outFile = null;
    }

    private void stopPlaybackInternal(boolean resolve) {
        try {
            if (player != null) {
                player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        player = null;
        try {
            if (playFile != null) {
                playFile.delete();
            }
        } catch (Exception ignored) {}
        playFile = null;
        // The promise is taken and cleared before it is resolved, so it resolves at most once even
        // if called again.
        com.facebook.react.bridge.Promise pending = playPromise;
        playPromise = null;
        if (resolve && pending != null) {
            try { pending.resolve(true); } catch (Exception ignored) {}
        }
    }
}
