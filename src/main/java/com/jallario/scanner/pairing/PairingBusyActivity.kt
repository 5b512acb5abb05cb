/*
 * Shows a full-screen Compose page with a message saying pairing is already in progress, plus a
 * retry button. The message comes from BleSessionRepository, and the retry action goes to
 * ConnectionCoordinator.
 */
package com.jallario.scanner.pairing

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallario.scanner.core.ConnectionCoordinator

class PairingBusyActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so it happens before the first composition reads the
        // message or the button can be pressed.
        ConnectionCoordinator.ensureHooks()

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The message is fetched while the Surface content composes, not once in
                    // onCreate.
                    val msg = com.jallario.scanner.core.BleSessionRepository.pairingActiveMessage()
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(msg)
                        Spacer(Modifier.height(12.dp))
                        // The click only calls resetPairingUi; the activity does not finish itself
                        // here.
                        Button(onClick = { ConnectionCoordinator.resetPairingUi() }) { Text("Pokušaj ponovo") }
                    }
                }
            }
        }
    }
}
