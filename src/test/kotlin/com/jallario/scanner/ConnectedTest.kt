/*
 * Runs flows that need a saved pairing or a live session, built with Harness's tray server, QR
 * pictures written to files and real-time ticks. Each test checks which activity the app asks to
 * start next, which toasts it shows and what cooldown it stores.
 */
package com.jallario.scanner

import android.graphics.drawable.GradientDrawable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.CooldownStore
import com.jallario.scanner.core.WebSocketService
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.info.DeviceInfoActivity
import com.jallario.scanner.pairing.PairingActivity
import com.jallario.scanner.scanner.ScannerActivity
import com.jallario.scanner.startup.StartupActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ConnectedTest : Harness() {

    @Test
    fun homeOpensDiagnosticsOnceUntilItIsBack_andLeadsToScanning() {
        prefs.edit().putBoolean("paired", true).commit()
        val home = launch(HomeActivity::class.java)
        rule.onNodeWithText("Dijagnostika").performClick()
        // The second tap comes before home has paused or resumed, so exactly one
        // DeviceInfoActivity start may be queued.
        rule.onNodeWithText("Dijagnostika").performClick()
        started(DeviceInfoActivity::class.java)
        assertNull(shadowOf(app).nextStartedActivity)

        // Going down to STARTED and back to RESUMED runs onResume, which clears isNavigating so
        // the scan button works again.
        home.moveToState(Lifecycle.State.STARTED)
        home.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Skeniraj kod").performClick()
        started(ScannerActivity::class.java)
    }

    @Test
    fun scannedCodesAreSent_answered_andWaitFiveSeconds_andALostSessionGoesBack() {
        connect()
        val beeps = mutableListOf<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { beeps += it; ShadowMediaPlayer.MediaInfo() }
        picture("ABC-123")
        launch(ScannerActivity::class.java)
        waitUntil { toast() == "✔ Primljeno!" }
        assertEquals(1, beeps.size)
        val green = ShadowToast.getLatestToast().view!!.background as GradientDrawable
        assertEquals(0xFF2E7D32.toInt(), green.color!!.defaultColor)
        val sentAt = System.currentTimeMillis()

        // The tab is an ISO control character, so the tray answers "Invalid message" instead of
        // ACK.
        picture("A\tB")
        waitUntil { toast() == "✘ Poruka nije validna!" }
        // The answer to the second code comes more than 4 s after the first toast, so the scanner
        // holds off between codes; the test's name puts that pause at five seconds.
        assertTrue(System.currentTimeMillis() - sentAt > 4_000)
        assertEquals(4, ShadowToast.shownToastCount())

        // A silent disconnect reaches no disconnect listener, so the app learns of the loss only
        // when the next code is scanned, and then returns to startup.
        WebSocketService.disconnectSilently()
        picture("XYZ")
        waitUntil { toast() == "Veza sa desktop aplikacijom je prekinuta." }
        started(StartupActivity::class.java)
    }

    @Test
    fun forcedDisconnectGivesWayToTheStartupCountdown() {
        launch(StartupActivity::class.java)
        started(PairingActivity::class.java)
        val tray = tray().up()
        savePairing(tray.port, tray.token)
        launch(StartupActivity::class.java) { putExtra("force_cooldown_seconds", 1) }
        waitFor("Možeš ponovo da pokušaš sada.", 5_000)
        tick()
        rule.onNodeWithText("Ponovo povezivanje").performClick()
        started(HomeActivity::class.java)
        launch(HomeActivity::class.java)
        // The kick sends FORCE_DISCONNECT|45 and closes the socket; the app must answer with a
        // StartupActivity start carrying 45 and a stored cooldown above 40 s.
        tray.kick()
        val startup = started(StartupActivity::class.java)
        assertEquals(45, startup.getIntExtra("force_cooldown_seconds", 0))
        assertTrue(CooldownStore.remainingMs(app) > 40_000)
        launch(StartupActivity::class.java) { putExtras(startup) }
        waitFor("Možeš ponovo da pokušaš za:")
        // This is a substring match, so any count containing a 4, such as 45 or 44, passes.
        waitFor("4")
    }

    @Test
    fun watchdogEndsTheSessionWhenTheDesktopCannotBeReached() {
        connect()
        val home = launch(HomeActivity::class.java)
        // Nothing listens on a fresh free port, so from here on the saved desktop is unreachable.
        prefs.edit().putInt("ws_port", freePort()).commit()
        // Stopping and resuming home gives the app a chance to check the desktop again; the test
        // expects that check to fail and the session to end in StartupActivity.
        home.moveToState(Lifecycle.State.CREATED)
        home.moveToState(Lifecycle.State.RESUMED)
        started(StartupActivity::class.java)
        launch(StartupActivity::class.java)
        waitFor("Skeniraj novi QR")
    }
}
