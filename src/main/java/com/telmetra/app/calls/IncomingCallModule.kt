/*
 * Exposes the native side of incoming calls to React Native under the name "IncomingCall". Each
 * call is recorded in CallRegistry, and Telecom is asked to add it through a self-managed phone
 * account, which routes it to CallConnectionService. JavaScript reads pending calls through
 * getInitialCall or peekPendingCall and reports state through updateCall or endCall, which look
 * the connection up by cid and start or stop CallForegroundService.
 */
package com.telmetra.app.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import callcore.CallRegistry
import callcore.TelecomSupport

/**
 * Registers a self-managed Telecom phone account and reports incoming calls to Telecom.
 *
 * Flow:
 *   1) showIncomingCall(cid, from) records the pending call and adds a Telecom incoming call
 *   2) updateCall(connected) marks the connection active and starts the foreground service
 *   3) updateCall(ended) / endCall disconnect the connection and stop the foreground service.
 */
class IncomingCallModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val ACCOUNT_ID = "ifantasy-messages-calls"
    }

    init {
        CallRegistry.attach(reactContext)
    }

    override fun getName(): String = "IncomingCall"

    /**
     * Detaches the registry from the React context before the base teardown.
     */
    override fun invalidate() {
        CallRegistry.attach(null)
        super.invalidate()
    }

    private fun telecom(): TelecomManager? {
        val mgr = reactApplicationContext.getSystemService(Context.TELECOM_SERVICE)
        return mgr as? TelecomManager
    }

    /**
     * Built afresh on each call, but from the same component and id, so every handle names the
     * same account and routes Telecom to CallConnectionService.
     */
    private fun phoneAccountHandle(): PhoneAccountHandle {
        val component = ComponentName(reactApplicationContext, CallConnectionService::class.java)
        return PhoneAccountHandle(component, ACCOUNT_ID)
    }

    /**
     * Registers the account on every call. It returns false when Telecom support is reported
     * missing, no TelecomManager is available, or registration throws, and showIncomingCall then
     * skips Telecom.
     */
    private fun ensurePhoneAccount(): Boolean {
        if (!TelecomSupport.isSupported()) return false
        val mgr = telecom() ?: return false
        return try {
            val account =
                PhoneAccount.builder(phoneAccountHandle(), "iFantasy Messages")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .build()
            mgr.registerPhoneAccount(account)
            true
        } catch (_: Exception) {
            false
        }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        // Required for NativeEventEmitter bookkeeping; nothing to do here.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
    }

    @ReactMethod
    fun getInitialCall(promise: Promise) {
        // Resolves null when nothing is pending, otherwise a map with "cid" and "from";
        // peekPendingCall builds the same shape from peekPending.
        val pending = CallRegistry.takePending()
        if (pending == null) {
            promise.resolve(null)
            return
        }
        val map = Arguments.createMap()
        map.putString("cid", pending.first)
        map.putString("from", pending.second)
        promise.resolve(map)
    }

    @ReactMethod
    fun peekPendingCall(promise: Promise) {
        val pending = CallRegistry.peekPending()
        if (pending == null) {
            promise.resolve(null)
            return
        }
        val map = Arguments.createMap()
        map.putString("cid", pending.first)
        map.putString("from", pending.second)
        promise.resolve(map)
    }

    @ReactMethod
    fun flushActions() {
        CallRegistry.flush()
    }

    @ReactMethod
    fun showIncomingCall(cid: String, from: String?) {
        // An empty cid is ignored outright, with nothing recorded.
        if (cid.isEmpty()) return
        // The call is recorded before any Telecom work, so it stays available to getInitialCall
        // and peekPendingCall even when account registration or addNewIncomingCall fails.
        CallRegistry.addPendingCall(cid, from)
        if (ensurePhoneAccount()) {
            telecom()?.let { mgr ->
                val extras =
                    Bundle().apply {
                        putString("cid", cid)
                        if (from != null) putString("from", from)
                    }
                val incomingExtras =
                    Bundle().apply {
                        // The address is an "ifantasy" URI whose scheme-specific part is the cid,
                        // so cid "42" gives ifantasy:42.
                        putParcelable(
                            TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                            Uri.fromParts("ifantasy", cid, null),
                        )
                        // Telecom hands this whole bundle to onCreateIncomingConnection as the
                        // request extras, so the call's keys sit at its top level too.
                        putAll(extras)
                        // The same keys are also nested under EXTRA_INCOMING_CALL_EXTRAS.
                        putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras)
                        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle())
                    }
                try {
                    mgr.addNewIncomingCall(phoneAccountHandle(), incomingExtras)
                } catch (_: Exception) {
                    // Ignored; the call stays recorded as pending.
                }
            }
        }
    }

    @ReactMethod
    fun updateCall(cid: String, state: String) {
        // Only "connected" and "ended" act, and any other state is ignored. The foreground service
        // is started or stopped even when no connection is registered under cid.
        when (state) {
            "connected" -> {
                CallRegistry.get(cid)?.apply {
                    markActive()
                }
                CallForegroundService.start(reactApplicationContext)
            }
            "ended" -> {
                CallRegistry.get(cid)?.apply {
                    setDisconnected()
                }
                CallForegroundService.stop(reactApplicationContext)
            }
        }
    }

    @ReactMethod
    fun endCall(cid: String, reason: String?) {
        // Same effect as updateCall with "ended"; reason is not used.
        CallRegistry.get(cid)?.setDisconnected()
        CallForegroundService.stop(reactApplicationContext)
    }
}
