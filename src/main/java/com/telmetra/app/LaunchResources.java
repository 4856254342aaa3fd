/*
 * Exposes the int ID of the native_splash drawable in a public, non-final static field.
 */
package com.telmetra.app;

public abstract class LaunchResources {
    public static int launchResId = R.drawable.native_splash;
}
