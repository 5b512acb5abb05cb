/*
 * Base for screens that need a live desktop session: while at least started it collects
 * ConnectionCoordinator.state, and Disconnected, Error or Cooldown make it open StartupActivity in
 * a cleared task, with the cooldown's seconds as an extra, and finish. The coordinator's watchdog
 * is started in onStart and stopped in onStop, so it follows the screen's started period.
 */
package com.jallario.scanner.core

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jallario.scanner.startup.StartupActivity
import kotlinx.coroutines.launch

// Ekran koji radi samo dok postoji sesija sa desktopom; kad se sesija prekine vraća na startup
open class BaseConnectedActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ConnectionCoordinator.state.collect { state ->
                    when (state) {
                        is ConnectionState.Disconnected, is ConnectionState.Error -> goStartup(null)
                        is ConnectionState.Cooldown -> goStartup(state.remainingSec)
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ConnectionCoordinator.startWatchdog(this)
    }

    override fun onStop() {
        super.onStop()
        ConnectionCoordinator.stopWatchdog()
    }

    private fun goStartup(cooldownSec: Int?) {
        // Keeps a repeated state from launching StartupActivity again once this screen is already
        // finishing.
        if (isFinishing) return
        startActivity(Intent(this, StartupActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            cooldownSec?.let { putExtra("force_cooldown_seconds", it) }
        })
        finish()
    }
}
