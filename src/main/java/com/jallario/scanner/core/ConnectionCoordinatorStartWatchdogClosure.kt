/*
 * Polls the desktop once a second while the coordinator state is Connected, running
 * canReachDesktop on the IO dispatcher. After three misses in a row it logs, calls
 * WebSocketService.disconnectAndNotify and stops. While the state is not Connected, the miss count
 * resets, so failures never carry across connections. The loop also ends when the scope is
 * cancelled.
 */
package com.jallario.scanner.core

import android.content.Context
import android.util.Log
import com.jallario.scanner.startup.canReachDesktop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Dok je spojen, provjerava desktop svake sekunde; nakon 3 uzastopna promašaja prekida vezu
internal class ConnectionCoordinatorStartWatchdogClosure(
    private val context: Context,
    private val ip: String,
    private val port: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        var miss = 0
        while (scope.isActive) {
            if (ConnectionCoordinator._state.value !is ConnectionState.Connected) {
                miss = 0
                delay(1000)
                continue
            }

            val ok = withContext(Dispatchers.IO) {
                canReachDesktop(ip, port)
            }

            // A single success clears the count: miss, miss, ok, miss leaves 1, not 3.
            if (ok) miss = 0 else miss++

            if (miss >= 3) {
                Log.w("COORD", "Watchdog lost desktop")

                ErrorLogger.log(
                    context,
                    "Watchdog lost desktop after $miss misses."
                )

                WebSocketService.disconnectAndNotify()
                // After disconnecting, the watchdog ends and does not restart itself.
                break
            }

            delay(1000)
        }
    }
}
