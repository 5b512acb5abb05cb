/*
 * Wraps one shared WebSocketClient as a single process-wide connection, tracking connected state
 * and passing incoming messages and disconnect events to registered listeners. connect() raises a
 * generation counter under the lock and keeps its own copy. Each socket callback compares that
 * copy with the current value and ignores itself if a later connect or disconnect has run since.
 * Disconnect listeners are fired through an atomic gate, so each drop is reported once until a new
 * connect or a successful connection re-arms it. disconnectSilently closes without telling
 * listeners, while disconnectAndNotify fires them first.
 */
package com.jallario.scanner.core

import android.util.Log
import com.jallario.scanner.websocket.WebSocketClient
import java.util.concurrent.atomic.AtomicBoolean

object WebSocketService {

    private val socket = WebSocketClient()

    // Connected state single source of truth
    var isConnected: Boolean = false
        private set

    // Listeners
    private val messageListeners = mutableSetOf<(String) -> Unit>()
    private val disconnectedListeners = mutableSetOf<() -> Unit>()

    // Prevent duplicate disconnect notifications
    private val disconnectedGate = AtomicBoolean(false)

    // Connection state
    private val lock = Any()
    private var currentUrl: String? = null
    private var connecting: Boolean = false

    // ✅ generation counter: svaki novi connect/disconnect menja ovo
    private var generation: Long = 0L

    /**
     * Becoming connected re-arms the disconnect gate so the next drop is reported; setting false
     * leaves the gate as it is.
     */
    private fun setConnected(value: Boolean) {
        isConnected = value
        if (value) disconnectedGate.set(false)
    }

    fun addOnMessageListener(listener: (String) -> Unit) {
        messageListeners.add(listener)
    }

    fun removeOnMessageListener(listener: (String) -> Unit) {
        messageListeners.remove(listener)
    }

    fun addOnDisconnectedListener(listener: () -> Unit) {
        disconnectedListeners.add(listener)
    }

    fun removeOnDisconnectedListener(listener: () -> Unit) {
        disconnectedListeners.remove(listener)
    }

    private fun fireDisconnectedOnce() {
        // Only the first caller since the gate was last cleared gets past it; further calls do
        // nothing until connect() or setConnected(true) clears it again.
        if (disconnectedGate.compareAndSet(false, true)) {
            Log.w("WS", "⚠ Disconnected (fired)")
            setConnected(false)
            // Iterating a copy lets a listener remove itself from inside its own callback without
            // breaking the loop.
            disconnectedListeners.toList().forEach { it.invoke() }
        }
    }

    fun connect(
        url: String,
        onConnected: (() -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onMessageLocal: ((String) -> Unit)? = null
    ) {
        val myGeneration: Long

        synchronized(lock) {
            // If this URL is already connected, the caller's onConnected runs at once and no new
            // socket connect is started.
            if (isConnected && currentUrl == url) {
                Log.d("WS", "Already connected to same URL → skip")
                onConnected?.invoke()
                return
            }

            // If an attempt to this URL is already pending, this call returns and its own
            // callbacks are never invoked.
            if (connecting && currentUrl == url) {
                Log.d("WS", "Already connecting to same URL → skip")
                return
            }

            // ✅ novi pokušaj konekcije => nova generacija (poništava stare callback-e)
            generation += 1
            // The attempt's generation is read inside the lock, so the callbacks below compare
            // against exactly the value this attempt set.
            myGeneration = generation

            currentUrl = url
            connecting = true
            disconnectedGate.set(false)
        }

        Log.d("WS", "connect() → $url (gen=$myGeneration)")

        socket.connect(
            url = url,
            onConnected = {
                synchronized(lock) {
                    // A higher current generation means a disconnect or a newer connect ran after
                    // this attempt, so its result must not change state.
                    if (myGeneration != generation) {
                        Log.w("WS", "Stale onConnected ignored (gen=$myGeneration)")
                        return@connect
                    }
                    connecting = false
                    setConnected(true)
                }
                Log.d("WS", "✅ Connected (gen=$myGeneration)")
                onConnected?.invoke()
            },
            onError = { t ->
                val isStale = synchronized(lock) {
                    if (myGeneration != generation) true else {
                        connecting = false
                        setConnected(false)
                        false
                    }
                }
                if (isStale) {
                    Log.w("WS", "Stale onError ignored (gen=$myGeneration)")
                } else {
                    Log.e("WS", "❌ Connect error: ${t.message}")
                    onError?.invoke(t)
                }
            },
            onMessage = { msg ->
                onMessageLocal?.invoke(msg)
                messageListeners.toList().forEach { it.invoke(msg) }
            },
            onDisconnected = {
                val isStale = synchronized(lock) {
                    if (myGeneration != generation) true else {
                        connecting = false
                        setConnected(false)
                        false
                    }
                }
                if (isStale) {
                    Log.w("WS", "Stale onDisconnected ignored (gen=$myGeneration)")
                } else {
                    // A current-generation close goes to the disconnect listeners, not to the
                    // caller's onError.
                    fireDisconnectedOnce()
                }
            }
        )
    }

    fun send(text: String) {
        // Text sent while still connecting or after a drop is logged and dropped, not queued.
        if (!isConnected) {
            Log.e("WS", "❗ Cannot send — not connected")
            return
        }
        socket.send(text)
    }

    fun disconnectSilently() {
        Log.d("WS", "disconnectSilently()")

        synchronized(lock) {
            // ✅ poništi sve stare konekcije/pending close-ove
            generation += 1
            connecting = false
            setConnected(false)
        }

        // Because the generation was raised first, any onError or onDisconnected later delivered
        // for the earlier attempt is treated as stale, and no listener hears about it.
        socket.close(error = true)
    }

    fun disconnectAndNotify() {
        Log.d("WS", "disconnectAndNotify()")

        synchronized(lock) {
            // ✅ poništi stare callback-e pa emituj 1x
            generation += 1
            connecting = false
            setConnected(false)
        }

        // Listeners are told before the socket closes, and the raised generation makes any close
        // callback stale, so this call alone sends the notification.
        fireDisconnectedOnce()
        socket.close(error = true)
    }
}
