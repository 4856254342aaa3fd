// Stand-in for the device's microphone and audio encoder, which Robolectric does not have: the
// microphone hears silence, and an app without RECORD_AUDIO is refused it. When the recording is
// stopped, Debian's ffmpeg writes the clip to the output file the app set, in the output format
// and encoder the app chose, at its bit rate and sampling rate, as long as the recording ran. A
// recorder reset or released without stop writes nothing.
package device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
  private static final Map<Integer, String> FORMATS = Map.of(MediaRecorder.OutputFormat.MPEG_4, "mp4");
  private static final Map<Integer, String> ENCODERS = Map.of(MediaRecorder.AudioEncoder.AAC, "aac");

  private long startedAt;

  @Override
  @Implementation
  protected void setAudioSource(int source) {
    if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) throw new RuntimeException("setAudioSource failed.");
    super.setAudioSource(source);
  }

  @Override
  @Implementation
  protected void start() {
    super.start();
    startedAt = System.nanoTime();
  }

  @Override
  @Implementation
  protected void stop() {
    super.stop();
    String seconds = String.valueOf((System.nanoTime() - startedAt) / 1e9);
    try {
      Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error",
          "-f", "lavfi", "-i", "anullsrc=r=" + getAudioSamplingRate() + ":cl=mono", "-t", seconds,
          "-c:a", ENCODERS.get(getAudioEncoder()), "-b:a", String.valueOf(getAudioEncodingBitRate()),
          "-f", FORMATS.get(getOutputFormat()), getOutputPath()).redirectErrorStream(true).start();
      String output = new String(ffmpeg.getInputStream().readAllBytes());
      if (ffmpeg.waitFor() != 0) throw new IllegalStateException("ffmpeg: " + output);
    } catch (Exception e) {
      throw new IllegalStateException("stop failed: " + e.getMessage(), e);
    }
  }
}
