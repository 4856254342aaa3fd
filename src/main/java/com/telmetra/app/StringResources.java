/*
 * Exposes the int ID of the panic_app_name string in a public, non-final static field.
 */
package com.telmetra.app;

public abstract class StringResources {
    public static int stringResId = R.string.panic_app_name;
}
