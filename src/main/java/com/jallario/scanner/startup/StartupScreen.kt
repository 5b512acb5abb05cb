/*
 * Watches the connection coordinator's state and turns each state into either a screen or a
 * one-time navigation. While connecting, it shows a spinner. Connected goes to the home screen on
 * a cleared task, NotPaired goes to pairing, and Busy is handed to the UI router. Cooldown shows a
 * countdown read from the cooldown store, and Disconnected or Error offers a retry or a new QR
 * scan. The remembered navigated flag is shared with goHome, so home is opened at most once per
 * screen instance.
 */
package com.jallario.scanner.startup

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jallario.scanner.R
import com.jallario.scanner.core.ConnectionCoordinator
import com.jallario.scanner.core.ConnectionState
import com.jallario.scanner.core.ConnectionUiRouter
import com.jallario.scanner.core.CooldownStore
import com.jallario.scanner.home.HomeActivity
import com.jallario.scanner.info.DeviceInfoActivity
import com.jallario.scanner.pairing.PairingActivity
import com.jallario.scanner.ui.theme.PairingScannerTheme
import kotlinx.coroutines.delay

@Composable
fun StartupScreen(cooldownSec: Int? = null) {
    // Remembered outside the theme so it survives recomposition; goHome sets it before navigating,
    // so a repeated Connected effect cannot launch HomeActivity twice.
    val navigated = remember { mutableStateOf(false) }
    PairingScannerTheme(false) {
        val context = LocalContext.current
        // This is null when the context is not an Activity; then the finish calls and Busy routing
        // are silently skipped.
        val activity = context as? Activity
        // Each new coordinator emission recomposes StartupContent, which is what drives the branch
        // chosen in the when below.
        val connectionState by ConnectionCoordinator.state.collectAsState()

        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = { StartupTopBar(onDiagnostics = { openDiagnostics(context) }) }
        ) { padding ->
            StartupContent(
                context = context,
                activity = activity,
                connectionState = connectionState,
                onGoHome = { goHome(context, activity, navigated) },
                modifier = Modifier.padding(padding)
            )
        }
    }
}

private fun goHome(context: Context, activity: Activity?, navigated: MutableState<Boolean>) {
    // Navigate only once, even if triggered repeatedly
    if (navigated.value) return
    navigated.value = true

    val intent = Intent(context, HomeActivity::class.java).apply {
        // NEW_TASK with CLEAR_TASK makes Home the root of a fresh task, so Back cannot return to
        // this startup screen or anything beneath it.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }
    context.startActivity(intent)
    activity?.finish()
}

/**
 * Nothing is finished here, so Back from diagnostics returns to this screen.
 */
private fun openDiagnostics(context: Context) {
    context.startActivity(Intent(context, DeviceInfoActivity::class.java))
}

/**
 * The startup activity is finished after launching pairing; unlike goHome, there is no once-only
 * guard and no task flags.
 */
private fun openPairing(context: Context, activity: Activity?) {
    context.startActivity(Intent(context, PairingActivity::class.java))
    activity?.finish()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StartupTopBar(onDiagnostics: () -> Unit) {
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        actions = { TextButton(onClick = onDiagnostics) { Text("Dijagnostika") } }
    )
}

@Composable
fun StartupContent(
    context: Context,
    activity: Activity?,
    connectionState: ConnectionState,
    onGoHome: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Navigation branches use LaunchedEffect(Unit), so the intent fires once when the branch
        // enters composition rather than on every recomposition; leaving and re-entering the
        // branch runs it again.
        when (connectionState) {
            is ConnectionState.Idle, is ConnectionState.Preparing, is ConnectionState.Trying -> {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(18.dp))
                Text(text = "Povezivanje sa desktop aplikacijom…")
            }
            is ConnectionState.Connected -> LaunchedEffect(Unit) { onGoHome() }
            is ConnectionState.NotPaired -> LaunchedEffect(Unit) { openPairing(context, activity) }
            is ConnectionState.Cooldown -> CooldownBlock(
                seconds = connectionState.remainingSec,
                onRetry = { ConnectionCoordinator.retry(context) }
            )
            is ConnectionState.Disconnected, is ConnectionState.Error -> {
                Text(text = "Nije moguće povezati se sa desktop aplikacijom.")
                ConnectionRecoveryActions(
                    onRetry = { ConnectionCoordinator.retry(context) },
                    onRescan = { openPairing(context, activity) }
                )
            }
            is ConnectionState.Busy -> LaunchedEffect(Unit) { activity?.let { ConnectionUiRouter.goBusy(it) } }
        }
    }
}

@Composable
private fun CooldownBlock(seconds: Int, onRetry: () -> Unit) {
    val context = LocalContext.current
    // Keyed on seconds, so a new remainingSec from the coordinator resets the local counter; a
    // negative value clamps to 0 and shows the retry button at once.
    var remainingSec by remember(seconds) { mutableIntStateOf(seconds.coerceAtLeast(0)) }
    var retryRequested by remember { mutableStateOf(false) }

    // Poll the stored cooldown until it runs out
    LaunchedEffect(seconds) {
        while (true) {
            val sec = (CooldownStore.remainingMs(context) / 1000L).toInt().coerceAtLeast(0)
            remainingSec = sec
            if (sec <= 0) break
            delay(500)
        }
    }

    // Whenever remainingSec changes to zero or below, the retry guard is cleared so the button
    // becomes enabled again. If the value stays at zero, the effect does not rerun and the flag
    // stays set.
    LaunchedEffect(remainingSec) {
        if (remainingSec <= 0) {
            retryRequested = false
        }
    }

    Text(text = "Diskonektovan si sa desktop aplikacije.")
    Spacer(modifier = Modifier.height(10.dp))
    Text(text = "Sačekaj da novi uređaj preuzme rad.")
    Spacer(modifier = Modifier.height(18.dp))

    if (remainingSec > 0) {
        Text(text = "Možeš ponovo da pokušaš za:")
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = "${remainingSec} s")
        Spacer(modifier = Modifier.height(22.dp))
        // A disabled button keeps the layout the same as the active state while time remains.
        Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) {
            Text(text = "Ponovo povezivanje")
        }
    } else {
        Text(text = "Možeš ponovo da pokušaš sada.")
        Spacer(modifier = Modifier.height(22.dp))
        // retryRequested blocks double taps that arrive before recomposition disables the button,
        // so onRetry runs at most once until the flag is cleared.
        Button(
            onClick = {
                if (retryRequested) return@Button
                retryRequested = true
                onRetry()
            },
            enabled = !retryRequested,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "Ponovo povezivanje")
        }
    }
}

@Composable
private fun ConnectionRecoveryActions(
    onRetry: () -> Unit,
    onRescan: () -> Unit
) {
    // Offers retry before rescan, matching the numbered hint. Retry goes through the coordinator
    // with the existing pairing, while rescan finishes this screen and opens pairing.
    Spacer(modifier = Modifier.height(18.dp))
    Text(
        text = "Predlog koraka:",
        style = MaterialTheme.typography.titleSmall
    )
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "1) Prvo pokušaj ponovo sa postojećim uparivanjem.\n2) Ako ne uspe, ponovo upari uređaje skeniranjem QR koda.",
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(modifier = Modifier.height(18.dp))
    Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) {
        Text(text = "Ponovo povezivanje")
    }
    Spacer(modifier = Modifier.height(10.dp))
    OutlinedButton(onClick = onRescan, modifier = Modifier.fillMaxWidth()) {
        Text(text = "Skeniraj novi QR")
    }
    Spacer(modifier = Modifier.height(14.dp))
    Text(
        text = "Ako i dalje ne radi, zatvori i ponovo pokreni Android i Tray aplikaciju.",
        style = MaterialTheme.typography.bodySmall
    )
}
