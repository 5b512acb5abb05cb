/*
 * Supplies the Row content of a ping button as a composable function value and picks its label
 * text. A missing desktop IP takes precedence over the in-progress state, and because
 * pingInProgress.value is read during composition, the label changes whenever that state does.
 */
package com.jallario.scanner.info

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeviceInfoActivityDeviceInfoScreenPingLabelClosure(
    private val desktopIp: String?,
    private val pingInProgress: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        val label =
            if (desktopIp == null) {
                "Nema sačuvan desktop IP"
            } else if (pingInProgress.value) {
                "Testiram vezu..."
            } else {
                "Testiraj vezu (Ping)"
            }
        Text(label)
    }
}
