/*
 * Acts as a pairing watchdog: after waiting 9000 ms, it checks whether the same pairing attempt is
 * still trying, and only then logs, drops the socket silently and reports a pair timeout.
 */
package com.jallario.scanner.core

import android.content.Context
import com.jallario.scanner.core.ConnectionCoordinator.Mode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ConnectionCoordinatorHandlePairingScanClosure(
    private val attemptId: Long,
    private val context: Context,
    private val url: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(9000)
        with(ConnectionCoordinator) {
            // If the mode changed, the counter no longer equals attemptId, or the state has moved
            // on from Trying, this does nothing.
            if (
                mode == Mode.PAIRING &&
                pairingAttemptCounter.get() == attemptId &&
                _state.value is ConnectionState.Trying
            ) {
                ErrorLogger.log(context, "PAIR timeout. url=$url")
                WebSocketService.disconnectSilently()
                _state.value = ConnectionState.Error("pair_timeout")
            }
        }
    }
}
