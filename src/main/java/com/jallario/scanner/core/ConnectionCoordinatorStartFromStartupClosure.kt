/*
 * Decides what happens at startup while holding ConnectionCoordinator.startupMutex. A cooldown
 * forced by the UI is stored and published first. Failing that, a cooldown already stored is
 * published. If there is no stored ip or token, the result is NotPaired; otherwise control passes
 * to connectAndDecide. Each run takes a fresh id from attemptCounter, and a state is written only
 * while isCurrentAttempt(myId) still holds. The scope argument is not used.
 */
package com.jallario.scanner.core

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

// Startup odluka: cooldown, nije uparen ili pokušaj spajanja, pod startup mutexom
internal class ConnectionCoordinatorStartFromStartupClosure(
    private val forceCooldownSeconds: Int?,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        ConnectionCoordinator.startupMutex.withLock {
            // The id is taken inside the mutex, so ids grow in the order that runs acquire the
            // lock.
            val myId = ConnectionCoordinator.attemptCounter.incrementAndGet()

            // UI cooldown ima prioritet
            if (forceCooldownSeconds != null && forceCooldownSeconds > 0) {
                // The cooldown is persisted before the current-attempt check, so it is stored even
                // when a newer attempt suppresses the state update.
                CooldownStore.start(
                    context = context,
                    seconds = forceCooldownSeconds,
                    commitNow = true
                )
                if (!ConnectionCoordinator.isCurrentAttempt(myId)) return
                ConnectionCoordinator._state.value = ConnectionState.Cooldown(forceCooldownSeconds)
                return
            }

            // Postojeći spremljeni cooldown
            val remainingMs =
                CooldownStore.remainingMs(context)

            if (remainingMs > 0L) {
                val sec =
                    (remainingMs / 1000L).toInt().coerceAtLeast(1)
                if (!ConnectionCoordinator.isCurrentAttempt(myId)) return
                ConnectionCoordinator._state.value = ConnectionState.Cooldown(sec)
                return
            }

            // Normalan startup bez UI odluke
            val prefs = context.getSharedPreferences(
                "pairing",
                Context.MODE_PRIVATE
            )

            val ip = prefs.getString("ip", null)
            val token = prefs.getString("token", null)
            val port =
                prefs.getInt("ws_port", 5150)

            // Blank strings count as missing, the same as null.
            if (ip.isNullOrBlank() || token.isNullOrBlank()) {
                if (!ConnectionCoordinator.isCurrentAttempt(myId)) return
                ConnectionCoordinator._state.value = ConnectionState.NotPaired
                return
            }

            // This call happens inside withLock, so the startup mutex stays held until
            // connectAndDecide returns.
            ConnectionCoordinator.connectAndDecide(
                context,
                ip,
                token,
                port,
                10_000L,
                myId
            )
        }
    }
}
