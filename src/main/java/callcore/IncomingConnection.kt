package callcore

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.telmetra.app.MainActivity

/**
 * Self-managed Telecom connection of one incoming call, ringing from creation. Answer, reject and
 * hang-up from the system's call controls act on it and are reported to JS through CallRegistry.
 */
class IncomingConnection(private val context: Context, private val cid: String) : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        setAddress(Uri.fromParts("ifantasy", cid, null), TelecomManager.PRESENTATION_ALLOWED)
        setRinging()
    }

    fun markActive() {
        setActive()
    }

    /** Ends the call as a local hang-up: disconnected, released and out of the registry. */
    fun setDisconnected() {
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        CallRegistry.unregister(cid)
    }

    override fun onAnswer() {
        markActive()
        CallRegistry.reportAction(cid, "answer")
    }

    override fun onReject() {
        setDisconnected()
        CallRegistry.reportAction(cid, "reject")
    }

    override fun onDisconnect() {
        setDisconnected()
        CallRegistry.reportAction(cid, "hangup")
    }

    // JS reads the call with getInitialCall once MainActivity is up.
    override fun onShowIncomingCallUi() {
        context.startActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
