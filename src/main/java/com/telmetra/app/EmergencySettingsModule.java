/*
 * Picks the first of several hard-coded Settings activities that the package manager can resolve
 * and starts it as a new task. The answer always resolves, never rejects. It carries a map with
 * opened (whether a start call succeeded) and manufacturer (Build.MANUFACTURER, or an empty string
 * when that is null).
 */
package com.telmetra.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the device's emergency / SOS settings screen. Known Settings components are tried in order,
 * and the result reports whether one opened along with the device manufacturer.
 */
public final class EmergencySettingsModule extends ReactContextBaseJavaModule {

    public EmergencySettingsModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "EmergencySettings";
    }

    /**
     * Builds an explicit intent aimed at one named activity. It carries no action, so it matches
     * only that component.
     */
    private static Intent byComponent(String pkg, String cls) {
        return new Intent().setClassName(pkg, cls);
    }

    /**
     * The list order is the search order: the first resolvable entry wins, and the rest are not
     * tried.
     */
    private List<Intent> candidates() {
        List<Intent> out = new ArrayList<>();
        // Settings "Safety and emergency" page.
        out.add(byComponent("com.android.settings", "com.android.settings.Settings$SafetyAndEmergencySettingsActivity"));
        // Settings emergency dashboard.
        out.add(byComponent("com.android.settings", "com.android.settings.Settings$EmergencyDashboardActivity"));
        // Samsung emergency/SOS settings.
        out.add(byComponent("com.samsung.android.emergencymode", "com.samsung.android.emergencymode.SosSettingActivity"));
        return out;
    }

    @ReactMethod
    public void open(Promise promise) {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        boolean opened = false;
        try {
            Context ctx = getReactApplicationContext();
            PackageManager pm = ctx.getPackageManager();
            for (Intent intent : candidates()) {
                // The start comes from the application context rather than an Activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK for that.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // resolveActivity returns null when the component does not exist on this device,
                // so absent entries are skipped without an exception.
                if (pm.resolveActivity(intent, 0) != null) {
                    ctx.startActivity(intent);
                    opened = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception during lookup or start, such as a SecurityException for a component
            // that cannot be launched, ends the search. The call then reports opened false instead
            // of failing.
            opened = false;
        }
        WritableMap map = Arguments.createMap();
        map.putBoolean("opened", opened);
        map.putString("manufacturer", manufacturer);
        promise.resolve(map);
    }
}
