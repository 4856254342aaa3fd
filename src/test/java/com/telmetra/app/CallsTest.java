package com.telmetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;

import callcore.CallRegistry;

import com.facebook.react.bridge.WritableMap;

import com.telmetra.app.calls.CallForegroundService;
import com.telmetra.app.calls.IncomingCallModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelecomManager;

import start.AppStart;

public class CallsTest extends AppHarness {
  private final List<Object> events = new ArrayList<>();
  private IncomingCallModule calls;
  private ShadowTelecomManager telecom;

  @Before
  public void listen() {
    AppStart.reactContext().setDeviceEventListener((name, data) -> events.add(name + " " + ((WritableMap) data).toHashMap()));
    calls = module("IncomingCall");
    telecom = shadowOf(app.getSystemService(TelecomManager.class));
  }

  private Connection ring(String cid) {
    calls.showIncomingCall(cid, "+4411");
    return telecom.allowIncomingCall(telecom.getLastIncomingCall());
  }

  @Test
  public void showIncomingCallKeepsThePendingCallAndTellsTelecom() {
    calls.showIncomingCall("c1", "+4411");
    Answer peek = new Answer();
    calls.peekPendingCall(peek);
    assertEquals(Map.of("cid", "c1", "from", "+4411"), peek.value());
    PhoneAccount account = telecom.getAllPhoneAccounts().get(0);
    assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));
    ShadowTelecomManager.IncomingCallRecord call = telecom.getOnlyIncomingCall();
    assertEquals(account.getAccountHandle(), call.phoneAccount);
    assertEquals("c1", call.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS).getString("cid"));
    Answer initial = new Answer();
    calls.getInitialCall(initial);
    assertEquals(Map.of("cid", "c1", "from", "+4411"), initial.value());
    Answer again = new Answer();
    calls.getInitialCall(again);
    assertNull(again.value());
  }

  @Test
  public void connectionServiceRegistersTheRingingCallAndDropsItWhenCreationFails() {
    Connection connection = ring("c2");
    assertSame(connection, CallRegistry.INSTANCE.get("c2"));
    assertEquals(Connection.STATE_RINGING, connection.getState());
    assertEquals("ifantasy:c2", connection.getAddress().toString());
    calls.showIncomingCall("c2", "+4411");
    telecom.denyIncomingCall(telecom.getLastIncomingCall());
    assertNull(CallRegistry.INSTANCE.get("c2"));
  }

  @Test
  public void connectedCallIsActiveWithTheForegroundServiceUntilItEnds() {
    Connection connection = ring("c3");
    calls.updateCall("c3", "connected");
    assertEquals(Connection.STATE_ACTIVE, connection.getState());
    Intent started = shadowOf(app).getNextStartedService();
    CallForegroundService service = Robolectric.buildService(CallForegroundService.class, started).create().startCommand(0, 1).get();
    Notification ongoing = shadowOf(service).getLastForegroundNotification();
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    calls.updateCall("c3", "ended");
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
    assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    assertNull(CallRegistry.INSTANCE.get("c3"));
    assertEquals(CallForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    Connection other = ring("c4");
    calls.endCall("c4", "busy");
    assertEquals(Connection.STATE_DISCONNECTED, other.getState());
  }

  @Test
  public void systemCallActionsReachJavaScriptAtOnceOrAfterFlush() {
    ring("c5").onAnswer();
    assertEquals(List.of("IncomingCallAction {action=answer, cid=c5}"), events);
    calls.invalidate();
    ring("c6").onReject();
    IncomingCallModule reloaded = new IncomingCallModule(AppStart.reactContext());
    assertEquals(1, events.size());
    reloaded.flushActions();
    assertEquals("IncomingCallAction {action=reject, cid=c6}", events.get(1));
  }
}
