/*
 * Wraps one OkHttp WebSocket: connect opens it and routes its events to the given callbacks, while
 * send and close act on the socket from the latest connect. A failure before the open handshake
 * reaches onError, one after it reaches onDisconnected.
 */
package com.jallario.scanner.websocket

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketClient {

    private val client = OkHttpClient()
    private var webSocket: WebSocket? = null

    fun connect(
        url: String,
        onConnected: () -> Unit,
        onError: (Throwable) -> Unit,
        onMessage: (String) -> Unit,
        onDisconnected: () -> Unit
    ) {
        webSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // Set on open; it splits failures into connect errors and drops of a live connection.
            private var opened = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onMessage.invoke(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with a normal 1000 close before reporting the
                // disconnect.
                webSocket.close(1000, null)
                onDisconnected()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (opened) onDisconnected() else onError(t)
            }
        })
    }

    fun send(text: String) {
        webSocket?.send(text)
    }

    fun close(error: Boolean) {
        webSocket?.close(if (error) 1001 else 1000, null)
        // After close, send does nothing until connect runs again.
        webSocket = null
    }
}
