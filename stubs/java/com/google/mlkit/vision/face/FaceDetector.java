// Stand-in for ML Kit's FaceDetector: Debian's facedetect (package facedetect) finds the faces, one
// "x y width height" line each; faces narrower than the minimum face size (a fraction of the image
// width) are dropped.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements Closeable {
  private final FaceDetectorOptions options;

  FaceDetector(FaceDetectorOptions options) {
    this.options = options;
  }

  public Task<List<Face>> process(InputImage image) {
    try {
      List<Face> faces = new ArrayList<>();
      for (String line : image.runOnPng("facedetect").split("\n")) {
        if (line.isBlank()) continue;
        String[] f = line.trim().split("\\s+");
        int x = Integer.parseInt(f[0]), y = Integer.parseInt(f[1]);
        int width = Integer.parseInt(f[2]), height = Integer.parseInt(f[3]);
        if (width >= options.minFaceSize * image.getWidth()) {
          faces.add(new Face(new Rect(x, y, x + width, y + height)));
        }
      }
      return Tasks.forResult(faces);
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  @Override
  public void close() {}
}
