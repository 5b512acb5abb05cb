/*
 * Runs one startup connection attempt. The connect call runs on the IO dispatcher, and its result
 * is turned into the shared coordinator state only if this attempt is still the current one and
 * the mode is still startup. Each of the four result kinds maps to exactly one state.
 */
package com.jallario.scanner.core

import android.content.Context
import com.jallario.scanner.core.ConnectionCoordinator.ConnectResult
import com.jallario.scanner.core.ConnectionCoordinator.Mode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectionCoordinatorConnectAndDecideJobClosure(
    private val attemptId: Long,
    private val context: Context,
    private val ip: String,
    private val token: String,
    private val port: Int,
    private val totalMs: Long
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(ConnectionCoordinator) {
            // The flag stays set for the whole attempt, including the wait on the IO dispatcher.
            decisionInProgress = true
            try {
                val result = withContext(Dispatchers.IO) {
                    connectOutcome(ip, token, port, totalMs, context)
                }

                // Ignore the outcome of an attempt that is no longer current
                if (!isCurrentAttempt(attemptId)) return

                // The outcome is only applied while in startup mode
                if (mode != Mode.STARTUP) return

                when (result) {
                    is ConnectResult.Success -> _state.value = ConnectionState.Connected
                    is ConnectResult.Busy -> _state.value = ConnectionState.Busy
                    is ConnectResult.Cooldown -> {
                        // A cooldown is both stored and shown, so the same seconds appear in
                        // CooldownStore and in the Cooldown state.
                        CooldownStore.start(context, result.seconds, true)
                        _state.value = ConnectionState.Cooldown(result.seconds)
                    }
                    is ConnectResult.Failed -> _state.value = ConnectionState.Error("connect_failed")
                }
            } finally {
                // This runs on a normal end, an early return, an exception or a cancellation, so
                // the flag never stays set.
                decisionInProgress = false
            }
        }
    }
}
