// Stand-in for ML Kit's FaceDetectorOptions. Debian's facedetect has one mode and finds no
// landmarks, classifications or contours, so only the minimum face size is kept.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
  final float minFaceSize;

  private FaceDetectorOptions(float minFaceSize) {
    this.minFaceSize = minFaceSize;
  }

  public static class Builder {
    private float minFaceSize = 0.1f;

    public Builder setPerformanceMode(int mode) { return this; }

    public Builder setLandmarkMode(int mode) { return this; }

    public Builder setClassificationMode(int mode) { return this; }

    public Builder setContourMode(int mode) { return this; }

    public Builder setMinFaceSize(float minFaceSize) {
      this.minFaceSize = minFaceSize;
      return this;
    }

    public FaceDetectorOptions build() {
      return new FaceDetectorOptions(minFaceSize);
    }
  }
}
