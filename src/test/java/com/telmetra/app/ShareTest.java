/*
 * Tests sharing out and sharing in. ShareCard stages a PNG in the cache and offers it through a
 * chooser as a FileProvider content URI. ShareIntake keeps an incoming ACTION_SEND intent until
 * JavaScript collects it once.
 */
package com.telmetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ShareTest extends AppHarness {
  /**
   * Arbitrary bytes, compared byte for byte after each round trip.
   */
  private final byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

  @Before
  public void forgetFileProviderRoots() {
    // FileProvider keeps its roots by authority, and each Robolectric test has a data directory of its own.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  private Answer share(byte[] bytes) {
    Answer answer = new Answer();
    ((ShareCardModule) module("ShareCard")).sharePng(Base64.encodeToString(bytes, Base64.DEFAULT), answer);
    // The answer comes later, so await blocks until the module settles it.
    return answer.await();
  }

  private static Map<String, Object> pendingShare() {
    Answer answer = new Answer();
    ((ShareIntakeModule) module("ShareIntake")).consumePendingShare(answer);
    return answer.value();
  }

  @Test
  public void sharePngOpensTheChooserWithAReadableContentUri() throws Exception {
    assertEquals(true, share(png).value());
    Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser carries the read grant, so the chosen app can open the content URI.
    assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", send.getType());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    // Reading through the content resolver shows that the FileProvider serves the staged bytes.
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(png, in.readAllBytes());
    }
    // An empty image is rejected with E_SHARE_CARD.
    assertEquals("E_SHARE_CARD", share(new byte[0]).code());
  }

  @Test
  public void clearDropsTheStagedCard() {
    share(png).value();
    File staged = new File(app.getCacheDir(), "share_cards/card.png");
    assertTrue(staged.exists());
    ((ShareCardModule) module("ShareCard")).clear();
    assertFalse(staged.exists());
  }

  @Test
  public void sharedTextAndImagesReachJavaScriptOnce() throws Exception {
    activity.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
    // The first read gives the share and the second gives null, so JavaScript never handles a
    // share twice.
    assertEquals(Map.of("mimeType", "text/plain", "text", "hello"), pendingShare());
    assertNull(pendingShare());
    File picture = File.createTempFile("shared", ".jpg");
    Files.write(picture.toPath(), png);
    activity.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
    Map<String, Object> image = pendingShare();
    assertEquals("image/jpeg", image.get("mimeType"));
    // The URI in the answer points at a file with the shared bytes.
    assertArrayEquals(png, Files.readAllBytes(new File(Uri.parse((String) image.get("uri")).getPath()).toPath()));
    // ACTION_VIEW is not a share, so nothing is left pending.
    activity.newIntent(new Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x"));
    assertNull(pendingShare());
  }
}
