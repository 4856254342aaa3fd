// Stand-in for ML Kit's InputImage (ML Kit runs only as an Android native library): see README.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    if (rotationDegrees == 0) return new InputImage(bitmap);
    Matrix rotation = new Matrix();
    rotation.postRotate(rotationDegrees);
    return new InputImage(
        Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  /**
   * The stand-in's own: writes the image to a temporary PNG, runs the Debian tool given by the
   * command (with the PNG's path as its argument after the tool's name) and returns its output.
   */
  public String runOnPng(String tool, String... arguments) throws IOException, InterruptedException {
    File png = File.createTempFile("mlkit_", ".png");
    try {
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      List<String> command = new ArrayList<>(Arrays.asList(tool, png.getAbsolutePath()));
      command.addAll(Arrays.asList(arguments));
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      process.getInputStream().transferTo(output);
      if (process.waitFor() != 0) throw new IOException(tool + " failed with exit code " + process.exitValue());
      return output.toString(StandardCharsets.UTF_8);
    } finally {
      png.delete();
    }
  }
}
