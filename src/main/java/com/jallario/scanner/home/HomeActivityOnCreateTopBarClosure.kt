/*
 * Puts the startup top bar on the home screen and sends its diagnostics action to
 * HomeActivityOnCreateScreenClosure.openDiagnostics with this activity.
 */
package com.jallario.scanner.home

import androidx.compose.runtime.Composable
import com.jallario.scanner.startup.StartupTopBar

class HomeActivityOnCreateTopBarClosure(
    private val activity: HomeActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StartupTopBar(onDiagnostics = { HomeActivityOnCreateScreenClosure.openDiagnostics(activity) })
    }
}
