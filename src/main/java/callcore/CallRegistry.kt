package callcore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide state of incoming calls: the call waiting for JS, the Telecom connection of each
 * call id, and the actions taken on a call outside the app. Those reach JS as one
 * "IncomingCallAction" event each through the attached React context; while none is attached they
 * are kept, in order, until flush().
 */
object CallRegistry {
    private val connections = ConcurrentHashMap<String, IncomingConnection>()
    private val keptActions = ArrayList<Pair<String, String>>()
    private var pending: Pair<String, String?>? = null
    private var context: ReactContext? = null

    @Synchronized
    fun addPendingCall(cid: String, from: String?) {
        pending = Pair(cid, from)
    }

    @Synchronized
    fun peekPending(): Pair<String, String?>? = pending

    @Synchronized
    fun takePending(): Pair<String, String?>? = pending.also { pending = null }

    fun register(cid: String, connection: IncomingConnection) {
        connections[cid] = connection
    }

    fun unregister(cid: String) {
        connections.remove(cid)
    }

    fun get(cid: String): IncomingConnection? = connections[cid]

    @Synchronized
    fun attach(reactContext: ReactContext?) {
        context = reactContext
    }

    fun reportAction(cid: String, action: String) {
        synchronized(this) { keptActions.add(Pair(cid, action)) }
        flush()
    }

    /** Sends the kept actions in order; with no context attached they stay kept. */
    fun flush() {
        val (target, actions) = synchronized(this) {
            val target = context ?: return
            val actions = keptActions.toList()
            keptActions.clear()
            Pair(target, actions)
        }
        for ((cid, action) in actions) {
            val event = Arguments.createMap().apply {
                putString("cid", cid)
                putString("action", action)
            }
            target.emitDeviceEvent("IncomingCallAction", event)
        }
    }
}
