/*
 * A React Native module named AppBackground that handles a window background color in one of two
 * ways. setColor only saves the given string under window_bg in the private preferences file
 * ifantasy_ui. setColorLive parses the string and paints the current Activity's window at once.
 * The two calls share no state, so a live change is not saved and a saved value is not applied
 * here.
 */
package com.telmetra.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class AppBackgroundModule extends ReactContextBaseJavaModule {

    public AppBackgroundModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppBackground";
    }

    @ReactMethod
    public void setColor(String hex) {
        // The string is stored as given, with no parsing. apply() writes it asynchronously, and
        // this call returns at once.
        getReactApplicationContext()
                .getSharedPreferences("ifantasy_ui", Context.MODE_PRIVATE)
                .edit()
                .putString("window_bg", hex)
                .apply();
    }

    @ReactMethod
    public void setColorLive(String hex) {
        ReactApplicationContext context = getReactApplicationContext();
        Activity activity = context.getCurrentActivity();
        // Without a foreground Activity there is no window to paint, so the call does nothing and
        // reports nothing.
        if (activity == null) {
            return;
        }

        int color;
        try {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". For example,
            // "#FF0000" gives opaque red 0xFFFF0000. A malformed or null string makes it throw,
            // and the call then quietly does nothing.
            color = Color.parseColor(hex);
        } catch (Exception ignored) {
            return;
        }

        // Window changes must happen on the UI thread, but React methods run on a bridge thread,
        // so the paint is posted there.
        activity.runOnUiThread(() -> activity.getWindow().setBackgroundDrawable(new ColorDrawable(color)));
    }
}
