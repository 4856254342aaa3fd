/*
 * Creates a MediaRecorder with its Context-taking constructor and does no further setup before
 * returning it.
 */
package com.telmetra.app;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class MediaRecorderFactory {
    public static MediaRecorder createMediaRecorder(Context context) {
        return new MediaRecorder(context);
    }
}
