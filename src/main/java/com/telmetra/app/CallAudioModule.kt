/*
 * Plays two call cues for JavaScript: a looping ringtone through MediaPlayer and a ringback
 * through ToneGenerator. Every bridge method and invalidate take the same lock, and each start
 * first stops and releases the cue it replaces, so at most one player and one tone generator are
 * held at once. Every promise is resolved with true or false and none is ever rejected.
 */
package com.telmetra.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Native call-cue audio: a looping device ringtone and a ringback tone,
// each started and stopped under a shared lock.
class CallAudioModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Guards both fields; the helpers ending in Locked expect the caller to already hold it.
   */
  private val lock = Any()
  private var ringtone: MediaPlayer? = null
  private var ringback: ToneGenerator? = null

  override fun getName(): String = "CallAudio"

  /**
   * The field is cleared before the tone is touched, so a throwing stopTone or release still
   * leaves no stale reference; each step has its own catch, so release runs even if stopping
   * fails.
   */
  private fun stopRingbackLocked() {
    val current = ringback ?: return
    ringback = null
    try {
      current.stopTone()
    } catch (_: Exception) {}
    try {
      current.release()
    } catch (_: Exception) {}
  }

  /**
   * Same pattern as stopRingbackLocked; when nothing is playing it returns at once.
   */
  private fun stopRingtoneLocked() {
    val current = ringtone ?: return
    ringtone = null
    try {
      if (current.isPlaying) {
        current.stop()
      }
    } catch (_: Exception) {}
    try {
      current.release()
    } catch (_: Exception) {}
  }

  /**
   * Runs when the React instance is torn down, so cues started from JS do not keep sounding
   * afterwards.
   */
  override fun invalidate() {
    synchronized(lock) {
      stopRingtoneLocked()
      stopRingbackLocked()
    }
    super.invalidate()
  }

  @ReactMethod
  fun startRingtone(promise: Promise?) {
    synchronized(lock) {
      // Stopping first means a second startRingtone replaces the running loop instead of leaving a
      // second player alive.
      stopRingtoneLocked()

      try {
        // Respect the device's ringer mode: only play when the ringer is
        // set to normal, not silent or vibrate.
        val audioManager = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A null AudioManager also gives a null ringerMode, which is not NORMAL, so the ringtone
        // is skipped and false is resolved.
        if (audioManager?.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
          promise?.resolve(false)
          return
        }

        // Prefers the ringtone the user set; if that lookup gives null, the system default
        // ringtone URI is used.
        val uri: Uri? = RingtoneManager.getActualDefaultRingtoneUri(
          reactApplicationContext,
          RingtoneManager.TYPE_RINGTONE
        ) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        if (uri == null) {
          promise?.resolve(false)
          return
        }

        val player = MediaPlayer()
        // Held from here, so the catch's stopRingtoneLocked also releases a player that fails to start.
        ringtone = player
        player.setDataSource(reactApplicationContext, uri)
        player.setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
        player.isLooping = true
        // Returning true marks an error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener { _, _, _ -> true }
        // prepare is synchronous, so the lock stays held until the source is ready.
        player.prepare()
        player.start()
        promise?.resolve(true)
      } catch (e: Exception) {
        stopRingtoneLocked()
        promise?.resolve(false)
      }
    }
  }

  @ReactMethod
  fun stopRingtone(promise: Promise?) {
    synchronized(lock) {
      stopRingtoneLocked()
      promise?.resolve(true)
    }
  }

  @ReactMethod
  fun startRingback(promise: Promise?) {
    synchronized(lock) {
      stopRingbackLocked()

      try {
        val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, RINGBACK_VOLUME)
        // Started without a duration, so the tone keeps sounding until stopRingbackLocked calls
        // stopTone.
        tone.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        ringback = tone
        promise?.resolve(true)
      } catch (_: Exception) {
        stopRingbackLocked()
        // The tone is only a cue; report failure instead of throwing.
        promise?.resolve(false)
      }
    }
  }

  @ReactMethod
  fun stopRingback(promise: Promise?) {
    synchronized(lock) {
      stopRingbackLocked()
      promise?.resolve(true)
    }
  }

  companion object {
    // ToneGenerator output volume, 0..100.
    private const val RINGBACK_VOLUME = 80
  }
}
