/*
 * Checks the way into the app: the splash screen hands over to startup, and crashes land in the
 * error log. Startup picks pairing, home or recovery actions according to the saved pairing and
 * whether the desktop answers.
 */
package com.jallario.scanner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.ErrorLogger
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.pairing.PairingActivity
import com.jallario.scanner.splash.SplashActivity
import com.jallario.scanner.startup.StartupActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StartupTest : Harness() {

    @Test
    fun launchShowsTheSplashThenStartup_andCrashesAreLogged() {
        launch(SplashActivity::class.java)
        rule.onNodeWithText("Powered by Examplesoft").assertIsDisplayed()
        // While the splash shows, no start is queued yet; startup follows within 5 s.
        assertNull(shadowOf(app).peekNextStartedActivity())
        started(StartupActivity::class.java, 5_000)

        // Calls the installed default handler directly, as an uncaught crash would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val log = ErrorLogger.getFile(app).readText()
        assertTrue(log, log.contains("| FATAL crash on thread=") && log.contains("IllegalStateException: boom"))
    }

    @Test
    fun startupGoesToPairing_home_orRecoveryActions() {
        launch(StartupActivity::class.java)
        started(PairingActivity::class.java)

        val tray = tray().up()
        savePairing(tray.port, tray.token)
        launch(StartupActivity::class.java)
        started(HomeActivity::class.java)

        // Same token but a port where nothing listens, so startup cannot reach the desktop and
        // offers recovery.
        savePairing(freePort(), tray.token)
        launch(StartupActivity::class.java)
        waitFor("Skeniraj novi QR")
        rule.onNodeWithText("Ponovo povezivanje").assertIsDisplayed()
    }

    @Test
    fun retryAfterTheCooldownAndFromTheRecoveryActions() {
        val tray = tray()
        savePairing(tray.port, tray.token)
        // With no tray running yet, the forced 1 s countdown ends and the first reconnect fails
        // into the recovery actions.
        launch(StartupActivity::class.java) { putExtra("force_cooldown_seconds", 1) }
        waitFor("Možeš ponovo da pokušaš sada.", 5_000)
        rule.onNodeWithText("Ponovo povezivanje").performClick()
        waitFor("Skeniraj novi QR")

        tray.up()
        // Waits past the short window in which a retry right after another is dropped.
        Thread.sleep(1_300)
        rule.onNodeWithText("Ponovo povezivanje").performClick()
        started(HomeActivity::class.java)
    }
}
