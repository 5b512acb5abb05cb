package com.jallario.scanner.home

import androidx.compose.runtime.Composable
import com.jallario.scanner.startup.StartupTopBar

class HomeActivityOnCreateClosure1x1x1(
    private val activity: HomeActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        StartupTopBar(onDiagnostics = { HomeActivityOnCreateClosure1x1.openDiagnostics(activity) })
    }
}
