/*
 * Supplies the confirm button of an unpair dialog as a composable function value. Its click hides
 * the dialog, drops the socket connection, resets the pairing UI and clears the stored pairing,
 * then starts PairingActivity. NEW_TASK with CLEAR_TASK puts that activity in a fresh task with
 * the old task's activities removed, so back cannot return here, and NEW_TASK also allows starting
 * from a non-activity context; finish runs only when the context is an Activity.
 */
package com.jallario.scanner.info

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.PairingStore
import com.jallario.scanner.core.WebSocketService
import com.jallario.scanner.pairing.PairingActivity

internal class DeviceInfoActivityDeviceInfoScreenUnpairConfirmClosure(
    private val context: Context,
    private val showUnpairDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                // Drop the connection and the stored pairing, then start over on the pairing screen
                showUnpairDialog.value = false
                WebSocketService.disconnectSilently()
                ConnectionCoordinator.resetPairingUi()
                PairingStore.clearPairing(context)
                val intent =
                    Intent(context, PairingActivity::class.java).apply {
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                context.startActivity(intent)
                (context as? Activity)?.finish()
            },
        ) {
            Text("Raskini uparivanje")
        }
    }
}
