/*
 * Provides a static method whose body is empty, so calling it has no effect.
 */
package com.telmetra.app;

public abstract class NoOpHelper {
    public static void noop() {
    }
}
