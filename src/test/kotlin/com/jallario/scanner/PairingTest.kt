/*
 * Covers pairing from a scanned QR. A tray URL pairs, saves the connection and goes home, while
 * malformed or unreachable URLs show their errors. A server that never answers times out. A tray
 * held by another device leads to the busy screen, and a device under cooldown is sent to the
 * startup countdown with its seconds.
 */
package com.jallario.scanner

import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.BleSessionRepository
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.ConnectionState
import com.jallario.scanner.core.DeviceIdProvider
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.pairing.PairingActivity
import com.jallario.scanner.pairing.PairingBusyActivity
import com.jallario.scanner.startup.StartupActivity
import java.net.InetSocketAddress
import java.time.Duration
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PairingTest : Harness() {

    @Test
    fun scanningTheTrayQrPairs_savesThePairing_andGoesHome() {
        val tray = tray().up()
        picture(tray.pairUrl)
        launch(PairingActivity::class.java)
        started(HomeActivity::class.java)
        assertEquals("Uređaji su upareni!", toast())
        assertEquals(
            listOf("127.0.0.1", tray.token, tray.port, true),
            listOf(prefs.getString("ip", null), prefs.getString("token", null), prefs.getInt("ws_port", 0), prefs.getBoolean("paired", false))
        )
    }

    @Test
    fun leavingTheCameraStopsItsRefocus() {
        val pairing = launch(PairingActivity::class.java)
        tick()
        pairing.close()
        Thread.sleep(2000)
        tick()
        // A zero next-task time means nothing is left scheduled on the main looper, so no refocus
        // keeps repeating after the screen closed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun badQr_andNoDesktop_showTheirErrors_andCloseEnds() {
        // The scheme and path are wrong for a pairing URL, so the code is rejected as invalid.
        picture("https://example.com/pair")
        val pairing = launch(PairingActivity::class.java)
        waitFor("Neispravan QR kod.")
        // This URL is well formed, but nothing listens on the port, so the connection fails.
        picture("ws://127.0.0.1:${freePort()}/pair?token=t")
        rule.onNodeWithText("Pokušaj ponovo").performClick()
        waitFor("Ne mogu da se povežem sa računarom.")
        rule.onNodeWithText("Zatvori").performClick()
        pairing.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun aDesktopThatNeverAnswersTimesOut() {
        // Accepts the socket and never sends PAIRED or anything else.
        val silent = object : WebSocketServer(InetSocketAddress("127.0.0.1", freePort())) {
            override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
            override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
            override fun onMessage(conn: WebSocket, message: String) {}
            override fun onError(conn: WebSocket?, ex: Exception) {}
            override fun onStart() {}
        }
        silent.start()
        try {
            picture("ws://127.0.0.1:${silent.port}/pair?token=t")
            launch(PairingActivity::class.java)
            waitFor("Uparivanje u toku…")
            System.clearProperty("camera.picture")
            waitFor("Povezivanje je isteklo.", 15_000)
        } finally {
            silent.stop(1000)
        }
    }

    @Test
    fun busyDesktopLeadsToTheBusyScreen() {
        val tray = tray().up()
        // Another device holds the session, so the tray answers this phone with BUSY.
        hold(tray, "another-phone")
        picture(tray.pairUrl)
        launch(PairingActivity::class.java)
        started(PairingBusyActivity::class.java)

        launch(PairingBusyActivity::class.java)
        waitFor(BleSessionRepository.pairingActiveMessage())
        rule.onNodeWithText("Pokušaj ponovo").performClick()
        assertEquals(ConnectionState.Idle, ConnectionCoordinator.state.value)
    }

    @Test
    fun deviceStillCoolingDownIsSentToTheStartupCountdown() {
        val tray = tray().up()
        // Holding with this phone's own id and then kicking puts this device under a 45 s cooldown
        // at the tray.
        hold(tray, DeviceIdProvider.get(app))
        tray.kick()
        picture(tray.pairUrl)
        launch(PairingActivity::class.java)
        // The tray rounds the remaining time up with (leftMs + 999) / 1000, so a cooldown just
        // started reads 45, e.g. 44,950 ms gives 45.
        assertEquals(45, started(StartupActivity::class.java).getIntExtra("force_cooldown_seconds", 0))
    }
}
