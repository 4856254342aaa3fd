package com.telmetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IdCheckTest extends AppHarness {
  private static File snapshot(Bitmap bitmap) throws Exception {
    File file = File.createTempFile("snapshot", ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  private static Bitmap plain(int color) {
    Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  private static Answer face(File file) {
    Answer answer = new Answer();
    ((IdCheckModule) module("IdCheck")).analyseFace("file://" + file.getPath(), answer);
    return answer.await();
  }

  private static Answer analyse(Bitmap bitmap, double l, double t, double w, double h) throws Exception {
    Answer answer = new Answer();
    ((IdCheckModule) module("IdCheck")).analyseDocument(snapshot(bitmap).getPath(), l, t, w, h, answer);
    return answer.await();
  }

  private static Map<String, Object> document(Bitmap bitmap) throws Exception {
    return analyse(bitmap, 0.05, 0.05, 0.9, 0.9).value();
  }

  @Test
  public void analyseFaceFindsTheFaceAndDeletesTheSnapshot() throws Exception {
    File photo = File.createTempFile("selfie", ".jpg");
    try (InputStream in = getClass().getResourceAsStream("/face.jpg")) {
      Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    List<Map<String, Double>> faces = (List<Map<String, Double>>) face(photo).<Map<String, Object>>value().get("faces");
    assertEquals(1, faces.size());
    Map<String, Double> edges = faces.get(0);
    assertTrue(0 < edges.get("left") && edges.get("left") < edges.get("right") && edges.get("right") < 1);
    assertTrue(0 < edges.get("top") && edges.get("top") < edges.get("bottom") && edges.get("bottom") < 1);
    assertFalse(photo.exists());
    File white = snapshot(plain(Color.WHITE));
    assertEquals(List.of(), face(white).<Map<String, Object>>value().get("faces"));
    assertFalse(white.exists());
    assertEquals("decode_failed", face(new File("/nonexistent.png")).code());
  }

  @Test
  public void analyseDocumentFindsTheMrzAndMeasuresSharpnessAndGlare() throws Exception {
    Bitmap card = plain(Color.rgb(220, 226, 232));
    Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    ink.setTypeface(Typeface.MONOSPACE);
    ink.setTextSize(15);
    new Canvas(card).drawText("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", 20, 240, ink);
    new Canvas(card).drawText("L898902C36UTO7408122F1204159ZE184226B<<<<<10", 20, 265, ink);
    Map<String, Object> result = document(card);
    assertEquals(2, result.get("mrzLines"));
    Map<String, Double> mrz = (Map<String, Double>) result.get("mrz");
    assertTrue(mrz.get("top") > 0.6 && mrz.get("bottom") < 1);
    Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(card, 100, 75, true), 400, 300, true);
    assertTrue((Double) result.get("sharpness") > (Double) document(blurred).get("sharpness"));
    assertEquals(1.0, document(plain(Color.WHITE)).get("glare"));
    Map<String, Object> whole = analyse(card, 0, 0, 1, 1).value();
    assertEquals(2, whole.get("mrzLines"));
    assertTrue(whole.containsKey("sharpness") && whole.containsKey("glare"));
    assertEquals("analyse_failed", analyse(card, 0.5, 0, 0, 1).code());
  }
}
