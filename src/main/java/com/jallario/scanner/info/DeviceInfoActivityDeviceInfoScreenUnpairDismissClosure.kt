/*
 * Supplies the dismiss button of an unpair dialog as a composable function value; its click only
 * sets the shared showUnpairDialog state to false, which closes the dialog and changes nothing
 * else.
 */
package com.jallario.scanner.info

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeviceInfoActivityDeviceInfoScreenUnpairDismissClosure(
    private val showUnpairDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedButton(
            onClick = {
                showUnpairDialog.value = false
            },
        ) {
            Text("Otkaži")
        }
    }
}
