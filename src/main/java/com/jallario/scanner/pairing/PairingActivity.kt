/*
 * Shows a camera preview and passes scanned QR text to ConnectionCoordinator, after first
 * installing its hooks and switching it into pairing mode. The coordinator's state flow drives the
 * screen: it filters scans, shows a progress overlay while Trying, and shows an error card whose
 * message is picked from the Error reason. Scans are dropped after navigation, while the
 * coordinator is Trying, Busy or in Cooldown, and when the same trimmed text repeats within 800
 * ms.
 */
package com.jallario.scanner.pairing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.jallario.scanner.camera.CameraScreen
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.ConnectionState
import kotlinx.coroutines.launch

class PairingActivity : ComponentActivity() {
    /**
     * The scan callback checks this first; while it is true, every scan result is ignored.
     */
    var navigated = false

    /**
     * Holds the last accepted scan only, not scans dropped by the state guard. Because the
     * starting time is 0, the first scan always passes.
     */
    private var lastScanText: String? = null
    private var lastScanAtMs: Long = 0L
    /**
     * Example: the same text accepted at t=1000 is dropped at t=1700 (700 < 800) and accepted
     * again at t=1850.
     */
    private val scanDedupMs = 800L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before enterPairingMode and before setContent starts collecting state.
        ConnectionCoordinator.ensureHooks()

        ConnectionCoordinator.enterPairingMode(this)

        setContent {
            // Every state change recomposes the camera callback and both overlays.
            val state by ConnectionCoordinator.state.collectAsStateWithLifecycle()

            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {

                CameraScreen(
                    onQrScanned = { text ->
                        if (navigated) return@CameraScreen

                        // ✅ ignorisi skeniranje ako smo busy
                        if (state is ConnectionState.Trying || state is ConnectionState.Busy || state is ConnectionState.Cooldown) {
                            // Dropped scans do not update the dedup fields, so the same code is
                            // accepted again once the state clears, if 800 ms have passed since
                            // the last accepted scan.
                            return@CameraScreen
                        }

                        val now = System.currentTimeMillis()
                        val trimmed = text.trim()
                        val sameAsLast = (trimmed == lastScanText)
                        val withinDedup = (now - lastScanAtMs) < scanDedupMs
                        if (sameAsLast && withinDedup) return@CameraScreen

                        lastScanText = trimmed
                        lastScanAtMs = now

                        ConnectionCoordinator.handlePairingScan(this@PairingActivity, trimmed)
                    }
                )

                // ✅ Samo visok nivo poruka (bez detalja mreže)
                if (state is ConnectionState.Trying) {
                    // Declared after CameraScreen in the same Box, so it draws on top and dims the
                    // preview.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.45f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Card {
                            Text(
                                "Uparivanje u toku…",
                                modifier = Modifier.padding(18.dp)
                            )
                        }
                    }
                }
            }

            // A sibling of the camera Box at the content root, drawn over it whenever the state is
            // Error.
            if (state is ConnectionState.Error) {
                val r = (state as ConnectionState.Error).reason

                // Any reason not listed here gets the generic message.
                val msg = when (r) {
                    "invalid_pair_qr" -> "Neispravan QR kod."
                    "pair_connect_failed" ->
                        "Ne mogu da se povežem sa računarom.\nProveri mrežu/port i da li Tray radi."
                    "pair_timeout" ->
                        "Povezivanje je isteklo.\nProveri da li je PC dostupan i port otvoren."
                    "pair_disconnected" ->
                        "Veza je prekinuta.\nProveri mrežu i pokušaj ponovo."
                    else -> "Greška pri uparivanju."
                }

                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center
                ) {
                    // The card body is built by a helper that receives the chosen message and this
                    // activity.
                    Card(content = { PairingActivityOnCreateErrorCardClosure(msg, this@PairingActivity)(this) })
                }
            }
        }

        lifecycleScope.launch {
            // The block restarts each time the activity reaches STARTED and is cancelled when it
            // falls below that state.
            repeatOnLifecycle(Lifecycle.State.STARTED, PairingActivityOnCreateNavigationClosure(this@PairingActivity))
        }
    }

    override fun onPause() {
        super.onPause()
        // ❗️Ne diraj connection ovde.
    }
}
