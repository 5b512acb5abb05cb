package com.jallario.scanner

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.startup.StartupActivity
import com.jallario.tray.Tray
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class ExploreTest {
    @get:Rule val rule = createEmptyComposeRule()
    val app = ApplicationProvider.getApplicationContext<Application>()

    fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out " + ConnectionCoordinator.state.value }
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50)
        }
    }

    @Test
    fun desktopDown() {
        val port = ServerSocket(0).use { it.localPort }
        app.getSharedPreferences("pairing", 0).edit().putString("ip", "127.0.0.1").putString("token", "t").putInt("ws_port", port).commit()
        val t0 = System.currentTimeMillis()
        ActivityScenario.launch(StartupActivity::class.java).use {
            println("launched ${System.currentTimeMillis() - t0} state=${ConnectionCoordinator.state.value}")
            rule.onNodeWithText("Povezivanje sa desktop aplikacijom…").assertIsDisplayed()
            println("A ${System.currentTimeMillis() - t0}")
            waitUntil { rule.onAllNodesWithText("Skeniraj novi QR").fetchSemanticsNodes().isNotEmpty() }
            println("B ${System.currentTimeMillis() - t0} state=${ConnectionCoordinator.state.value}")
        }
    }

    @Test
    fun desktopUp() {
        val port = ServerSocket(0).use { it.localPort }
        val tray = Tray(port, File("target/explore-qr.png")).apply { isReuseAddr = true; start(); started.await() }
        app.getSharedPreferences("pairing", 0).edit().putString("ip", "127.0.0.1").putString("token", tray.token).putInt("ws_port", port).commit()
        val t0 = System.currentTimeMillis()
        ActivityScenario.launch(StartupActivity::class.java).use {
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            println("C ${System.currentTimeMillis() - t0} ${shadowOf(app).nextStartedActivity} state=${ConnectionCoordinator.state.value}")
        }
        ConnectionCoordinator.resetPairingUi()
        tray.stop(1000)
    }
}
