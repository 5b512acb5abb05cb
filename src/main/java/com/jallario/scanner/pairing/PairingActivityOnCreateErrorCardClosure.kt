/*
 * Renders the body of an error card as a Compose lambda object. It shows the stored message above
 * two buttons: one asks ConnectionCoordinator to reset the pairing UI, and the other finishes the
 * given activity. The ColumnScope argument goes unused because the content lays itself out in its
 * own padded Column.
 */
package com.jallario.scanner.pairing

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallario.scanner.core.ConnectionCoordinator

/**
 * Sadržaj kartice u PairingActivity: poruka, ponovni pokušaj uparivanja i zatvaranje ekrana.
 */
internal class PairingActivityOnCreateErrorCardClosure(
    private val msg: String,
    private val activity: PairingActivity,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(msg)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Retry only calls resetPairingUi and leaves the activity as it is.
                Button(onClick = { ConnectionCoordinator.resetPairingUi() }) { Text("Pokušaj ponovo") }
                Spacer(Modifier.width(8.dp))
                // Closing finishes the activity passed in at construction, so the card should be
                // built with the activity that hosts it.
                OutlinedButton(onClick = { activity.finish() }) { Text("Zatvori") }
            }
        }
    }
}
