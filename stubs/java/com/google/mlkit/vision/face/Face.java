// Stand-in for ML Kit's Face. Debian's facedetect gives no head pose, so both Euler angles are 0.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
  private final Rect boundingBox;

  Face(Rect boundingBox) {
    this.boundingBox = boundingBox;
  }

  public Rect getBoundingBox() {
    return boundingBox;
  }

  public float getHeadEulerAngleY() {
    return 0f;
  }

  public float getHeadEulerAngleX() {
    return 0f;
  }
}
