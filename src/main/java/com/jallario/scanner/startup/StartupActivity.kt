/*
 * Hands the optional cooldown from the launching intent to ConnectionCoordinator.startFromStartup,
 * then shows StartupScreen with the same value.
 */
package com.jallario.scanner.startup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.jallario.scanner.core.ConnectionCoordinator

class StartupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, and only values above 0 survive, so 0 means no cooldown.
        val cooldownSec = intent.getIntExtra("force_cooldown_seconds", 0).takeIf { it > 0 }
        ConnectionCoordinator.startFromStartup(this, cooldownSec)
        setContent {
            StartupScreen(cooldownSec)
        }
    }
}
