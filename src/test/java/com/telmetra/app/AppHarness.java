package com.telmetra.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import start.AppStart;

/** Starts the app as the start does; modules are reached by name, as JavaScript reaches them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
  protected final Application app = RuntimeEnvironment.getApplication();
  protected ActivityController<MainActivity> activity;

  @Before
  public void startApp() {
    AppStart.setUpDevice();
    activity = AppStart.launch();
  }

  @SuppressWarnings("unchecked")
  protected static <T> T module(String name) {
    return (T) AppStart.reactContext().getNativeModule(name);
  }

  /** Calls a module method with a promise of its own and waits for its answer. */
  protected static Answer call(Consumer<Answer> method) {
    Answer answer = new Answer();
    method.accept(answer);
    return answer.await();
  }

  /** PanicNotification.consumeLaunchAction, as JavaScript reads it. */
  protected static Object launchAction() {
    return call(((PanicNotificationModule) module("PanicNotification"))::consumeLaunchAction).value();
  }

  protected static void runFor(long ms) {
    AppStart.runFor(ms);
  }

  /** A promise as JavaScript holds it: settled from any thread while the main looper runs. */
  protected static final class Answer implements Promise {
    volatile boolean settled;
    volatile Object value;
    volatile String code;
    volatile String message;
    volatile Throwable cause;

    Answer await() {
      try {
        assertTrue("promise not settled", AppStart.runUntil(30_000, () -> settled));
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      return this;
    }

    @SuppressWarnings("unchecked")
    <T> T value() {
      await();
      assertNull("rejected " + code + ": " + message, code);
      return (T) value;
    }

    String code() {
      await();
      return code;
    }

    @Override public void resolve(Object v) {
      value = v instanceof WritableMap ? ((WritableMap) v).toHashMap()
          : v instanceof WritableArray ? ((WritableArray) v).toArrayList() : v;
      settled = true;
    }

    @Override public void reject(String code, String message) {
      this.message = message;
      this.code = code;
      settled = true;
    }

    @Override public void reject(String code, Throwable t) { reject(code, t.getMessage(), t); }

    @Override public void reject(String code, String message, Throwable t) {
      cause = t;
      reject(code, message);
    }
  }
}
