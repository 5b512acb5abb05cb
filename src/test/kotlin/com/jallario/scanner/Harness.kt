/*
 * Every test shares one application, the "pairing" preferences and lists of open scenarios and
 * trays. Teardown closes, resets and stops all of these, so no session carries into the next test.
 * Time moves only in tick, which advances the compose clock and Robolectric's main looper by the
 * wall time since the previous tick. waitUntil, waitFor and started all poll through tick.
 */
package com.jallario.scanner

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.startup.StartupActivity
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.websocket.WebSocketClient
import com.jallario.tray.Tray
import com.jallario.tray.writeQr
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// The app as the tests drive it: activities launched as the app launches them, the main looper kept in real time,
// the tray stand-in on a free port, camera pictures made with ZXing.
abstract class Harness {
    /**
     * An empty rule, because the harness launches activities itself; the rule only finds their
     * compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    private val scenarios = mutableListOf<ActivityScenario<*>>()
    private val trays = mutableListOf<Tray>()
    /**
     * The wall time up to which both clocks have been advanced so far.
     */
    private var clock = System.currentTimeMillis()

    @Before
    fun allowCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    @After
    fun leaveAsFound() {
        scenarios.forEach { it.close() }
        // Leaves the coordinator in pairing mode with its pairing UI reset, whatever state the
        // test ended in.
        ConnectionCoordinator.enterPairingMode(app)
        ConnectionCoordinator.resetPairingUi()
        trays.forEach { it.stop(1000) }
        System.clearProperty("camera.picture")
        // A last tick runs whatever closing and resetting posted to the main looper.
        tick()
    }

    /**
     * The socket closes at once, so nothing listens on the port; tests use it for an unreachable
     * desktop or for a new tray.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    fun tray(): Tray = Tray(freePort(), File("target/test-tray-qr.png")).also { trays += it }

    fun Tray.up() = apply {
        // Reuse lets a port that was freed a moment ago be bound again.
        isReuseAddr = true
        start()
        started.await(5, TimeUnit.SECONDS)
    }

    fun savePairing(port: Int, token: String) = prefs.edit().putString("ip", "127.0.0.1").putString("token", token)
        .putInt("ws_port", port).putBoolean("paired", true).commit()

    // Another device takes the desktop session
    fun hold(tray: Tray, device: String) {
        val answers = LinkedBlockingQueue<String>()
        // A separate client with its own deviceId; PAIRED means the tray now counts that device as
        // the session holder.
        WebSocketClient().connect("${tray.pairUrl}&deviceId=$device", {}, {}, answers::add, {})
        assertEquals("PAIRED", answers.poll(5, TimeUnit.SECONDS))
    }

    // The screen before has given way to this one, as on a phone
    fun <A : Activity> launch(type: Class<A>, extras: Intent.() -> Unit = {}): ActivityScenario<A> {
        scenarios.forEach { it.close() }
        return ActivityScenario.launch<A>(Intent(app, type).apply(extras)).also { scenarios += it }
    }

    fun picture(text: String) {
        val file = File("target/test-camera-${System.nanoTime()}.png")
        writeQr(text, file)
        System.setProperty("camera.picture", file.path)
    }

    // Runs the main looper up to the real time that has passed
    fun tick() {
        // The short sleep makes every tick move time forward, about 20 ms per pass of waitUntil.
        Thread.sleep(20)
        val now = System.currentTimeMillis()
        rule.mainClock.advanceTimeBy(now - clock)
        // Both clocks move by the same delta, so compose animations and looper-posted timers keep
        // pace with wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }

    fun waitUntil(ms: Long = 10_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!what()) {
            // A timeout fails with the coordinator's current state in the message.
            check(System.currentTimeMillis() < end) { "timed out in ${ConnectionCoordinator.state.value}" }
            tick()
        }
    }

    fun waitFor(text: String, ms: Long = 10_000) =
        waitUntil(ms) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun started(type: Class<out Activity>, ms: Long = 10_000): Intent {
        var intent: Intent? = null
        // Each read takes the oldest queued start off the queue; the first one found must be of
        // the given type, and later ones stay queued.
        waitUntil(ms) { shadowOf(app).nextStartedActivity.also { intent = it } != null }
        assertEquals(type.name, intent!!.component?.className)
        return intent!!
    }

    /**
     * Falls back to the text of a custom TextView view when the shadow holds no toast text.
     */
    fun toast(): String? = ShadowToast.getLatestToast()?.let { ShadowToast.getTextOfLatestToast() ?: (it.view as? TextView)?.text?.toString() }

    // A session made the way the app makes it: saved pairing, startup, PAIRED, home
    fun connect(): Tray = tray().up().also {
        savePairing(it.port, it.token)
        launch(StartupActivity::class.java)
        started(HomeActivity::class.java)
    }
}
