/*
 * Retries the startup connection while holding startupMutex, so retries run one at a time. Each
 * retry takes a fresh attempt id, respects any stored cooldown, then connects with the saved
 * pairing or reports not paired.
 */
package com.jallario.scanner.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class ConnectionCoordinatorRetryClosure(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(ConnectionCoordinator) {
            startupMutex.withLock {
                val attemptId = attemptCounter.incrementAndGet()

                val remaining = CooldownStore.remainingMs(context)
                if (remaining > 0) {
                    // Rounds down to whole seconds but never below 1, e.g. 1500 ms gives 1 and 400
                    // ms gives 1, so a positive remainder never shows Cooldown(0).
                    val secs = (remaining / 1000L).toInt().coerceAtLeast(1)
                    // State is written only if no later attempt has taken a newer id in the
                    // meantime.
                    if (isCurrentAttempt(attemptId)) {
                        _state.value = ConnectionState.Cooldown(secs)
                    }
                    return@withLock
                }

                val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
                val ip = prefs.getString("ip", null)
                val token = prefs.getString("token", null)
                // The port defaults to 5150 when none is stored.
                val port = prefs.getInt("ws_port", 5150)

                // A missing or blank ip or token counts as not paired.
                if (!ip.isNullOrBlank() && !token.isNullOrBlank()) {
                    // The connection gets a total budget of 7000 ms and this attempt's id.
                    connectAndDecide(
                        context = context,
                        ip = ip,
                        token = token,
                        port = port,
                        totalMs = 7000L,
                        attemptId = attemptId
                    )
                } else {
                    if (isCurrentAttempt(attemptId)) {
                        _state.value = ConnectionState.NotPaired
                    }
                }
            }
        }
    }
}
