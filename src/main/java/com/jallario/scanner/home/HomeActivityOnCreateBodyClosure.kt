/*
 * Draws the centred home body: a status line and one full-width button, whose text and target
 * follow the pairing flag fixed at construction. A click starts ScannerActivity when paired and
 * PairingActivity otherwise. The click first checks and sets the activity's isNavigating flag, so
 * further taps start nothing until HomeActivity.onResume clears it.
 */
package com.jallario.scanner.home

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jallario.scanner.pairing.PairingActivity
import com.jallario.scanner.scanner.ScannerActivity

class HomeActivityOnCreateBodyClosure(
    private val activity: HomeActivity,
    private val hasPairing: Boolean
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // The scaffold's padding is applied first, then 24 dp more inside it.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(if (hasPairing) "Povezan sa desktop aplikacijom." else "Uređaj nije uparen sa računarom.")
            Spacer(Modifier.height(18.dp))
            // The flag is set before startActivity, so two quick taps queue one start, not two.
            Button(
                onClick = {
                    if (activity.isNavigating) return@Button
                    activity.isNavigating = true
                    val target = if (hasPairing) ScannerActivity::class.java else PairingActivity::class.java
                    activity.startActivity(Intent(activity, target))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (hasPairing) "Skeniraj kod" else "Upari uređaj")
            }
        }
    }
}
