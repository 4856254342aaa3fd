/*
 * Reads a stored window background colour from private shared preferences and parses it into a
 * colour int.
 */
package com.telmetra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public final class WindowBackgroundColor {
    public static final WindowBackgroundColor INSTANCE = new WindowBackgroundColor();

    private WindowBackgroundColor() {
    }

    public final Integer getWindowBackgroundColor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ifantasy_ui", Context.MODE_PRIVATE);
        String hex = prefs.getString("window_bg", null);
        // A missing "window_bg" entry yields null, leaving the caller its own default.
        if (hex == null) {
            return null;
        }
        // A string that Color.parseColor rejects also yields null rather than throwing.
        try {
            return Color.parseColor(hex);
        } catch (Exception ignored) {
            return null;
        }
    }
}
