/*
 * Collects ConnectionCoordinator.state and moves the pairing activity on when a decisive state
 * arrives. The activity's navigated flag guards against a second navigation. The Connected and
 * Busy branches set that flag. The Cooldown branch finishes the activity without setting it, and
 * Error and Disconnected leave the activity in place.
 */
package com.jallario.scanner.pairing

import android.content.Context
import android.content.Intent
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.ConnectionState
import com.jallario.scanner.core.ConnectionUiRouter
import com.jallario.scanner.core.CooldownStore
import com.jallario.scanner.core.ToastHelper
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.startup.StartupActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Prati ConnectionState u PairingActivity i preusmjerava na odgovarajući ekran.
 */
internal class PairingActivityOnCreateNavigationClosure(
    private val activity: PairingActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Every emission first checks navigated, so states that keep arriving after a navigation
        // are skipped.
        ConnectionCoordinator.state.collect { state ->
            if (activity.navigated) return@collect
            when (state) {
                is ConnectionState.Connected -> {
                    activity.getSharedPreferences("pairing", Context.MODE_PRIVATE).edit().putBoolean("paired", true).apply()
                    // The flag is set before startActivity so that a later emission cannot start
                    // Home a second time.
                    activity.navigated = true
                    ToastHelper.show(activity, "Uređaji su upareni!")
                    activity.startActivity(Intent(activity, HomeActivity::class.java).apply {
                        // NEW_TASK together with CLEAR_TASK replaces the back stack, so pressing
                        // Back from Home does not return to pairing.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    activity.finish()
                }
                is ConnectionState.Cooldown -> {
                    // The value is clamped to at least one second: a remainingSec of 0 or -3
                    // becomes 1, and this positive value feeds the store, the toast and the extra.
                    val sec = state.remainingSec.coerceAtLeast(1)
                    CooldownStore.start(activity, sec, true)
                    ToastHelper.show(activity, "Prethodni uređaj je još u cooldown-u (${sec} s).")
                    activity.startActivity(Intent(activity, StartupActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        putExtra("force_cooldown_seconds", sec)
                    })
                    activity.finish()
                }
                is ConnectionState.Busy -> {
                    if (activity.navigated) return@collect
                    activity.navigated = true
                    // Busy only sets the flag and hands navigation to goBusy; this branch does not
                    // finish the activity.
                    ConnectionUiRouter.goBusy(activity)
                }
                is ConnectionState.Error, is ConnectionState.Disconnected -> {}
                else -> {}
            }
        }
    }
}
