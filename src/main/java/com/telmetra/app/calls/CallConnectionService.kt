/*
 * Builds the Telecom connection for each incoming call and keeps the call registry in step with
 * it, keyed by the "cid" extra from the request.
 */
package com.telmetra.app.calls

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import callcore.CallRegistry
import callcore.IncomingConnection

/**
 * Minimal incoming-only ConnectionService.
 */
class CallConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val cid = request?.extras?.getString("cid") ?: ""
        val conn = IncomingConnection(applicationContext, cid)
        // Without a "cid" extra the connection is still returned to Telecom but never registered,
        // so no lookup by cid reaches it.
        if (cid.isNotEmpty()) {
            CallRegistry.register(cid, conn)
        }
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        account: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        val cid = request?.extras?.getString("cid")
        if (cid != null) CallRegistry.unregister(cid)
    }
}
