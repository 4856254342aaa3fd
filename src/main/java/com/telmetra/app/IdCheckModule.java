/*
 * Decodes ID snapshots from disk and analyses them with ML Kit and plain pixel maths, returning
 * plain maps to JavaScript. Every analysis runs as a task on one worker thread. That thread owns
 * the lazily created detectors and blocks on their results with Tasks.await. The snapshot file is
 * deleted right after decoding, whether or not decoding worked. Face and text geometry is reported
 * as fractions of the analysed image or of the guide frame. invalidate queues detector shutdown
 * behind pending work, then stops the worker.
 */
package com.telmetra.app;

import kotlin.text.StringsKt;

import com.google.android.gms.tasks.Tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device checks for ID snapshots:
 *
 *  - {@link #analyseFace(String, Promise)}: locate faces in the selfie and report head pose (yaw/pitch).
 *  - {@link #analyseDocument(String, double, double, double, double, Promise)}: crop the document to the
 *    guide frame, measure sharpness + glare in pure Java, and locate MRZ-like text lines with the text
 *    recognizer.
 *
 * Images are decoded at a capped size and the file is deleted after decoding; a snapshot that can't be
 * read rejects the promise. Analysis runs on a single background thread.
 */
public final class IdCheckModule extends ReactContextBaseJavaModule {

    /**
     * A single thread runs analyses one at a time. It is also the only thread that touches the
     * detector fields, so they need no locking.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Created on first use by faces() and text(), and cleared again by invalidate's queued task.
     */
    private FaceDetector faceDetector;
    private TextRecognizer textRecognizer;

    public IdCheckModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "IdCheck";
    }

    /**
     * Decodes a file so that its longer side is reduced by a power-of-two sample size. It returns
     * null when the header cannot be read, or when the final decode fails.
     */
    private Bitmap decode(String path, int max) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample size while halving once more would still leave the longer side at or
        // above max. Example: 4000x3000 with max 640 checks 2000, then 1000, then 500, and stops
        // at sample 4, giving about 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private void forget(String path) {
        try {
            new File(StringsKt.removePrefix(path, "file://")).delete();
        } catch (Exception ignored) {
            // best-effort cleanup
        }
    }

    /**
     * Fast mode with landmarks, classification and contours off. The options still give head Euler
     * angles, and faces under 20% of the image width are ignored.
     */
    private FaceDetector faces() {
        if (faceDetector == null) {
            faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    .setMinFaceSize(0.2f)
                    .build());
        }
        return faceDetector;
    }

    private TextRecognizer text() {
        if (textRecognizer == null) {
            textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return textRecognizer;
    }

    @ReactMethod
    public void analyseFace(String path, Promise promise) {
        worker.execute(() -> {
            String p = StringsKt.removePrefix(path, "file://");
            try {
                Bitmap bmp = decode(p, 640);
                // The file is removed before the result is known, so a snapshot cannot be analysed
                // twice.
                forget(p);
                if (bmp == null) {
                    promise.reject("decode_failed", "could not read snapshot");
                    return;
                }
                // Tasks.await blocks and may not run on the main thread, which is why this runs on
                // the worker. The bitmap is passed with rotation 0, in the orientation
                // BitmapFactory decoded it.
                List<Face> list = Tasks.await(faces().process(InputImage.fromBitmap(bmp, 0)));
                WritableArray result = Arguments.createArray();
                for (Face face : list) {
                    Rect r = face.getBoundingBox();
                    WritableMap f = Arguments.createMap();
                    // Pixel edges become fractions of the bitmap size. For example, left 160 on a
                    // 640-wide bitmap gives 0.25.
                    f.putDouble("left", (double) r.left / bmp.getWidth());
                    f.putDouble("top", (double) r.top / bmp.getHeight());
                    f.putDouble("right", (double) r.right / bmp.getWidth());
                    f.putDouble("bottom", (double) r.bottom / bmp.getHeight());
                    // Yaw is rotation about the vertical axis (Euler Y) and pitch is rotation
                    // about the horizontal axis (Euler X), both in degrees.
                    f.putDouble("yaw", face.getHeadEulerAngleY());
                    f.putDouble("pitch", face.getHeadEulerAngleX());
                    result.pushMap(f);
                }
                bmp.recycle();
                WritableMap out = Arguments.createMap();
                out.putArray("faces", result);
                promise.resolve(out);
            } catch (Exception e) {
                forget(p);
                promise.reject("analyse_failed", e);
            }
        });
    }

    @ReactMethod
    public void analyseDocument(
            String path,
            double l,
            double t,
            double w,
            double h,
            Promise promise) {
        worker.execute(() -> {
            String p = StringsKt.removePrefix(path, "file://");
            try {
                Bitmap full = decode(p, 1600);
                forget(p);
                if (full == null) {
                    promise.reject("decode_failed", "could not read snapshot");
                    return;
                }
                // l, t, w and h are fractions of the image, and the frame is clamped to keep at
                // least 2 pixels inside the image. For a 1600x1200 image with 0.1, 0.2, 0.8, 0.5,
                // the frame is 160, 240, 1440, 840, which is 1280x600. A right or bottom that ends
                // up not past left or top makes createBitmap throw, which rejects with
                // analyse_failed.
                Rect frame = new Rect(
                        Math.max(0, Math.min((int) (full.getWidth() * l), full.getWidth() - 2)),
                        Math.max(0, Math.min((int) (full.getHeight() * t), full.getHeight() - 2)),
                        Math.max(2, Math.min((int) ((l + w) * full.getWidth()), full.getWidth())),
                        Math.max(2, Math.min((int) ((t + h) * full.getHeight()), full.getHeight())));
                Bitmap region = Bitmap.createBitmap(full, frame.left, frame.top, frame.width(), frame.height());

                int sw = 640;
                // Scales the frame to a fixed width of 640 so that sharpness and glare compare
                // across snapshots of any resolution. Example: 1280x600 becomes 640x300.
                int sh = Math.max(2, region.getHeight() * sw / region.getWidth());
                Bitmap small = Bitmap.createScaledBitmap(region, sw, sh, true);

                kotlin.Pair<Double, Double> res = sharpnessAndGlare(small);
                double sharpness = res.component1();
                double glare = res.component2();
                // createScaledBitmap can return its source when the size already matches, so
                // recycling then would destroy region.
                if (small != region) {
                    small.recycle();
                }
                // createBitmap returns full itself for a frame covering the whole image, and the MRZ
                // crop below still reads full.
                if (region != full) {
                    region.recycle();
                }

                // MRZ: detect text in a padded crop around the frame.
                int padX = (int) (frame.width() * 0.15);
                // Example: a 1280x600 frame gets 192 and 90 pixels of padding. Clamped to a
                // 1600x1200 image, the crop is 0, 150, 1600, 930.
                int padY = (int) (frame.height() * 0.15);
                Rect cropRect = new Rect(
                        Math.max(frame.left - padX, 0),
                        Math.max(frame.top - padY, 0),
                        Math.min(frame.right + padX, full.getWidth()),
                        Math.min(frame.bottom + padY, full.getHeight()));
                Bitmap crop = Bitmap.createBitmap(full, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                Text recognized = Tasks.await(text().process(InputImage.fromBitmap(crop, 0)));
                int mrzLines = 0;
                Rect union = null;
                for (Text.TextBlock block : recognized.getTextBlocks()) {
                    for (Text.Line line : block.getLines()) {
                        // Spaces are dropped before the test, so OCR gaps do not shorten the line.
                        String s = line.getText().replace(" ", "");
                        int chev = 0;
                        for (int i = 0; i < s.length(); i++) {
                            char ch2 = s.charAt(i);
                            if (ch2 == '<' || ch2 == '«') {
                                chev++;
                            }
                        }
                        Rect br = line.getBoundingBox();
                        // A line counts as MRZ-like when it has at least 20 characters and at
                        // least 3 '<' or '«' characters. Lines without a bounding box are skipped.
                        if (br != null && s.length() >= 20 && chev >= 3) {
                            mrzLines++;
                            Rect shifted = new Rect(br);
                            // Converts crop coordinates into frame coordinates. With crop left 0
                            // and frame left 160, crop x 200 becomes frame x 40. Text in the
                            // padding can therefore give values below 0 or beyond the frame.
                            shifted.offset(cropRect.left - frame.left, cropRect.top - frame.top);
                            if (union == null) {
                                union = shifted;
                            } else {
                                union.union(shifted);
                            }
                        }
                    }
                }
                crop.recycle();
                full.recycle();

                WritableMap out = Arguments.createMap();
                out.putDouble("sharpness", sharpness);
                out.putDouble("glare", glare);
                out.putInt("mrzLines", mrzLines);
                if (union != null) {
                    WritableMap u = Arguments.createMap();
                    // Example: union left 40 on a 1280-wide frame gives 0.03125. The mrz key is
                    // set only when at least one line matched.
                    u.putDouble("left", (double) union.left / frame.width());
                    u.putDouble("top", (double) union.top / frame.height());
                    u.putDouble("right", (double) union.right / frame.width());
                    u.putDouble("bottom", (double) union.bottom / frame.height());
                    out.putMap("mrz", u);
                }
                promise.resolve(out);
            } catch (Exception e) {
                forget(p);
                promise.reject("analyse_failed", e);
            }
        });
    }

    /**
     * Returns (sharpness, glare): sharpness = variance of a discrete Laplacian (higher = sharper);
     * glare = fraction of near-saturated pixels.
     */
    private kotlin.Pair<Double, Double> sharpnessAndGlare(Bitmap b) {
        // Reads every pixel once to compute grayscale and glare, then runs a second pass for the
        // Laplacian over interior pixels only. The callers' 640-wide, at least 2-tall input means
        // n is never zero.
        int w = b.getWidth();
        int h = b.getHeight();
        int n = w * h;
        int[] px = new int[n];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] gray = new int[n];
        int hot = 0;
        for (int i = 0; i < n; i++) {
            int c = px[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int bl = c & 0xff;
            // Integer luma with weights 299, 587 and 114 per 1000 (the BT.601 weights). Alpha is
            // ignored. Pure white gives (255 × 1000) / 1000 = 255, which counts toward glare
            // because it is at or above 250.
            int v = (r * 299 + g * 587 + bl * 114) / 1000;
            gray[i] = v;
            if (v >= 250) {
                hot++;
            }
        }
        double sum = 0;
        double sum2 = 0;
        int count = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                // The four-neighbour Laplacian is zero on flat or linearly shaded areas and large
                // at sharp edges. Border pixels are skipped because they lack a neighbour.
                double lap = gray[i - 1] + gray[i + 1] + gray[i - w] + gray[i + w] - 4 * gray[i];
                sum += lap;
                sum2 += lap * lap;
                count++;
            }
        }
        double mean = count > 0 ? sum / count : 0;
        // The variance is E[lap²] − mean². When the image is only 2 rows tall no interior pixels
        // exist, count stays 0 and sharpness is reported as 0.
        double variance = count > 0 ? sum2 / count - mean * mean : 0;
        // Glare is the fraction of pixels at or above 250. For example, 12,800 of 192,000 gives
        // about 0.067.
        return new kotlin.Pair<>(variance, (double) hot / n);
    }

    @Override
    public void invalidate() {
        // The detectors are closed on the worker, after the analyses already running or queued.
        worker.execute(() -> {
            // Running this on the worker means no detector is closed while an earlier analysis is
            // still using it.
            try {
                if (faceDetector != null) {
                    faceDetector.close();
                }
                if (textRecognizer != null) {
                    textRecognizer.close();
                }
            } catch (Exception ignored) {
                // best-effort
            }
            faceDetector = null;
            textRecognizer = null;
        });
        // shutdown still runs the queued tasks, including the close above, but the executor
        // accepts no new work after this.
        worker.shutdown();
        super.invalidate();
    }
}
