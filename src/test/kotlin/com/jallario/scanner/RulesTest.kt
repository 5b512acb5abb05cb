/*
 * Exercises ConnectionCoordinator, CooldownStore and WebSocketService directly, without screens.
 * It covers which pairing QRs are accepted, how cooldown seconds are read from messages and how
 * the stored cooldown counts down. It also covers which socket callbacks reach listeners and how
 * soon a retry may follow another.
 */
package com.jallario.scanner

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.ConnectionState
import com.jallario.scanner.core.CooldownStore
import com.jallario.scanner.core.WebSocketService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest : Harness() {

    @Test
    fun pairingQrNeedsAWsPairUrlWithAToken_andThePortDefaultsTo5150() {
        // Each is rejected in turn: for a non-ws scheme, a path other than /pair, and a missing
        // token.
        for (raw in listOf("http://127.0.0.1:5150/pair?token=t", "ws://127.0.0.1:5150/link?token=t", "ws://127.0.0.1:5150/pair")) {
            ConnectionCoordinator.handlePairingScan(app, raw)
            assertEquals(raw, ConnectionState.Error("invalid_pair_qr"), ConnectionCoordinator.state.value)
        }
        // Surrounding spaces are trimmed and a URL without a port uses 5150; the details are saved
        // when PAIRED arrives.
        ConnectionCoordinator.handlePairingScan(app, " ws://127.0.0.1/pair?token=abc ")
        ConnectionCoordinator.onSocketMessage("PAIRED")
        assertEquals(
            listOf("127.0.0.1", "abc", 5150),
            listOf(prefs.getString("ip", null), prefs.getString("token", null), prefs.getInt("ws_port", 0))
        )
    }

    @Test
    fun cooldownSecondsComeFromTheMessage_or45() {
        ConnectionCoordinator.enterPairingMode(app)
        // A number after the bar is used as it is, FORCE_DISCONNECT|0 becomes 1, and a missing or
        // non-numeric value falls back to 45.
        for ((msg, sec) in listOf("COOLDOWN|30" to 30, "COOLDOWN|x" to 45, "FORCE_DISCONNECT|0" to 1, "FORCE_DISCONNECT" to 45)) {
            ConnectionCoordinator.onSocketMessage(msg)
            assertEquals(msg, ConnectionState.Cooldown(sec), ConnectionCoordinator.state.value)
            // Adding 999 before dividing rounds the remaining time up to whole seconds, e.g.
            // 29,990 ms gives 30.
            assertEquals(msg, sec.toLong(), (CooldownStore.remainingMs(app) + 999) / 1000)
        }
    }

    @Test
    fun cooldownRemainingTimeCountsDown_clears_andNeverGoesNegative() {
        CooldownStore.start(app, 10)
        assertTrue(CooldownStore.remainingMs(app) in 9_000..10_000)
        CooldownStore.clear(app)
        assertEquals(0L, CooldownStore.remainingMs(app))
        // A deadline long past gives 0, not a negative time.
        prefs.edit().putLong("blocked_until_ms", 1L).commit()
        assertEquals(0L, CooldownStore.remainingMs(app))
    }

    @Test
    fun callbacksOfAClosedConnectionAreIgnored_andADroppedOneIsHeardOnce() {
        val tray = tray().up()
        var disconnects = 0
        val listener: () -> Unit = { disconnects++ }
        WebSocketService.addOnDisconnectedListener(listener)
        try {
            var opened = false
            WebSocketService.connect("${tray.pairUrl}&deviceId=a", onConnected = { opened = true })
            // The connection is closed before it opened, so onConnected must never run and the
            // listener must not count this as a drop.
            WebSocketService.disconnectSilently()
            Thread.sleep(1_000)
            assertFalse(opened || WebSocketService.isConnected)
            assertEquals(0, disconnects)

            WebSocketService.connect("${tray.pairUrl}&deviceId=b")
            waitUntil { WebSocketService.isConnected }
            // Stopping the tray drops the open connection; the extra half second checks that the
            // listener is not called a second time.
            tray.stop(1000)
            waitUntil { disconnects > 0 }
            Thread.sleep(500)
            assertEquals(1, disconnects)
        } finally {
            WebSocketService.removeOnDisconnectedListener(listener)
        }
    }

    @Test
    fun retryRightAfterAnotherIsDropped() {
        savePairing(freePort(), "t")
        ConnectionCoordinator.retry(app)
        waitUntil { ConnectionCoordinator.state.value == ConnectionState.Disconnected }

        val tray = tray().up()
        savePairing(tray.port, tray.token)
        ConnectionCoordinator.retry(app)
        // Ten ticks of about 20 ms each fall inside the window in which a retry right after
        // another is dropped, so the state stays Disconnected even though the tray is up.
        repeat(10) { tick() }
        assertEquals(ConnectionState.Disconnected, ConnectionCoordinator.state.value)
        // After 1.2 s that window has passed, and the retry connects.
        Thread.sleep(1_200)
        ConnectionCoordinator.retry(app)
        waitUntil { ConnectionCoordinator.state.value == ConnectionState.Connected }
    }
}
