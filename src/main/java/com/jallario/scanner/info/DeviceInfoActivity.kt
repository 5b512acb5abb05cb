/*
 * Shows a diagnostics screen for the phone-to-desktop link: the app version, the desktop IP, port
 * and token saved from a scanned QR code in the "pairing" shared preferences, the phone's current
 * network type and IPv4 addresses, and a device ID. The activity only sets the content, and all
 * state lives in DeviceInfoScreen. Saved values are re-read whenever the unpair dialog flag
 * changes, while network values are read once when the screen first composes. A ping button runs
 * pingDesktop in a composition-bound coroutine, and further buttons share error logs and, in
 * debuggable builds, force a crash.
 */
package com.jallario.scanner.info

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.jallario.scanner.BuildConfig
import com.jallario.scanner.core.DeviceIdProvider
import com.jallario.scanner.core.LogShare
import com.jallario.scanner.core.ToastHelper
import com.jallario.scanner.startup.canReachDesktop
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; plain remember is not kept across recreation, so a rotation rebuilds
 * DeviceInfoScreen and reads every value again.
 */
class DeviceInfoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DeviceInfoScreen()
        }
    }
}

@Composable
fun DeviceInfoScreen() {
    val context = LocalContext.current

    var showUnpairDialog by remember { mutableStateOf(false) }
    // Remembered without a key, so one SharedPreferences handle serves every recomposition; the
    // unpair confirm handler opens the file by the same name, so the name and the "ip", "ws_port"
    // and "token" keys must stay in step between the two places.
    val prefs = remember { context.getSharedPreferences("pairing", Context.MODE_PRIVATE) }

    // ✅ "Saved" podaci (sa QR-a), ponovo pročitani kad se dijalog za uklanjanje zatvori
    val savedIp = remember(showUnpairDialog) { prefs.getString("ip", null) }
    // Because these reads are keyed on showUnpairDialog, they run again on every change of the
    // flag, both opening and closing; after the confirm handler removes the keys and sets the flag
    // false, the rows fall back to N/A and the port to 5150.
    val savedPort = remember(showUnpairDialog) { prefs.getInt("ws_port", 5150) }
    val savedToken = remember(showUnpairDialog) { prefs.getString("token", null) }

    val deviceId = remember { DeviceIdProvider.get(context) }

    // ✅ "Current" podaci (trenutna mreža telefona)
    val currentNetworkName = remember { getActiveNetworkName(context) }
    // These keyless remembers take one snapshot of the network, so switching from WiFi to mobile
    // while the screen is open does not show until the composition is rebuilt. The N/A fallback
    // for the WiFi IP below matches the exact strings returned by getActiveNetworkName, so
    // renaming one means renaming the other.
    val currentPhoneIp = remember { getActiveIpv4(context) }

    // ✅ "Current WiFi" IP samo ako je trenutno WiFi aktivan
    // + fallback objašnjenje ako ne može da se dobije IP (npr. hotspot/mobilni)
    val currentWifiIp = remember { getCurrentWifiClientIp(context) }
        ?: when (currentNetworkName) {
            "Mobilna mreža" -> "N/A (na mobilnoj mreži / moguće koristiš hotspot)"
            "WiFi" -> "N/A (WiFi IP nije dostupan)"
            else -> "N/A"
        }

    // ✅ Ping state
    val scope = rememberCoroutineScope()
    // pingRunning drives the button's enabled state and its label; a null pingMessage hides the
    // result line, which is why it is cleared when a new ping starts.
    var pingRunning by remember { mutableStateOf(false) }
    var pingMessage by remember { mutableStateOf<String?>(null) }

    // ✅ Scroll
    val scrollState = rememberScrollState()

    // In the Column modifier below, verticalScroll comes before the paddings, so the Scaffold
    // inset and the margins sit inside the scrolled content and move with it.
    Scaffold(
        topBar = { InfoTopBar() },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(innerPadding)
                .padding(horizontal = 24.dp)
                .padding(top = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            InfoRow(
                label = "Verzija aplikacije",
                value = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
            )
            Spacer(Modifier.height(12.dp))

            // Only raises the dialog; nothing is removed until its confirm button is pressed.
            OutlinedButton(
                onClick = { showUnpairDialog = true },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Ukloni pairing") }

            if (showUnpairDialog) {
                // Confirm removes just the three QR keys, leaving any other entries in "pairing",
                // and writes asynchronously with apply; the flag reset then triggers the keyed
                // re-reads above, so the QR rows show N/A right away. Tapping outside or pressing
                // Otkaži only clears the flag.
                AlertDialog(
                    onDismissRequest = { showUnpairDialog = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                // ✅ očisti sve što je vezano za QR pairing
                                context.getSharedPreferences("pairing", Context.MODE_PRIVATE).edit()
                                    .remove("ip")
                                    .remove("ws_port")
                                    .remove("token")
                                    .apply()

                                showUnpairDialog = false
                                ToastHelper.show(context, "Uklonjen QR pairing.", true)
                            }
                        ) { Text("OK") }
                    },
                    dismissButton = {
                        OutlinedButton(onClick = { showUnpairDialog = false }) { Text("Otkaži") }
                    },
                    title = { Text("Uklanjanje pairinga") },
                    text = { Text("Da li želiš da uklonim podatke sa QR koda?") }
                )
            }

            Text(
                text = "Ove informacije služe za dijagnostiku povezivanja.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(10.dp))
            Divider()
            Spacer(Modifier.height(18.dp))

            // ✅ ping dugme
            Text(
                text = "Klikom na ovo dugme proverava se veza ka poslednje skeniranoj IP adresi. Moguce je da se IP adresa promenila od poslednjeg skeniranja, pa ako se veza ne moze uspostaviti, probati opet da se skenira QR kod",
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))

            // Disabled without a saved IP or while a ping runs. The same check inside onClick
            // smart-casts savedIp to a non-null String for pingDesktop and drops a second tap that
            // lands before recomposition has disabled the button.
            Button(
                enabled = (savedIp != null && !pingRunning),
                onClick = {
                    if (savedIp == null || pingRunning) return@Button

                    pingRunning = true
                    pingMessage = null

                    scope.launch {
                        // pingDesktop moves the network work to the IO dispatcher and resumes here
                        // on the scope's main-thread context, so the state writes below happen on
                        // the UI thread; leaving the screen cancels the scope and the ping with
                        // it.
                        val ok = pingDesktop(context, savedIp, savedPort)
                        pingMessage = if (ok) {
                            "✅ Poklapa se – uspešno povezivanje sa desktopom."
                        } else {
                            "❌ Ne može se postići, probaj ponovo skenirati QR kod."
                        }
                        // Cleared only after the message is set, so the spinner gives way straight
                        // to the result.
                        pingRunning = false
                    }
                }
            ) {
                if (pingRunning) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.size(10.dp))
                        Text("PING u toku…")
                    }
                } else {
                    if (savedIp == null) Text("PING (nema podataka sa QR-a)")
                    else Text("PING sa desktop aplikacijom")
                }
            }

            // pingMessage is a delegated var, which Kotlin cannot smart-cast, so the !! is needed
            // after the null check.
            if (pingMessage != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = pingMessage!!,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(Modifier.height(18.dp))

            Text(
                text = "Napomena: IP telefona je promenljiv, pa se prikazuje kao “trenutni”.",
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = "Ako se ne možeš povezati, proveri da li su telefon i računar na istoj WiFi mreži i da li je desktop aplikacija pokrenuta.",
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(18.dp))
            Divider()
            Spacer(Modifier.height(10.dp))

            // ===== QR (SAVED) =====
            InfoRow("Desktop IP (sa QR-a)", savedIp ?: "N/A (nije sačuvan)")
            Spacer(Modifier.height(12.dp))
            InfoRow("Port (sa QR-a)", savedPort.toString())
            Spacer(Modifier.height(12.dp))
            // A null or blank token counts as unsaved. Tokens of at most 8 characters are shown
            // whole, and longer ones keep only the first and last four: a 20-character token
            // appears as its first 4 characters, eleven dots and its last 4.
            InfoRow(
                "Token (sa QR-a)",
                if (savedToken.isNullOrBlank()) {
                    "N/A (nije sačuvan)"
                } else {
                    // isNullOrBlank returned false, so its contract makes savedToken non-null
                    // here.
                    val t = savedToken
                    if (t.length <= 8) {
                        t
                    } else {
                        val start = t.take(4)
                        val end = t.takeLast(4)
                        "$start...........$end"
                    }
                }
            )
            Spacer(Modifier.height(12.dp))

            // ===== CURRENT (phone) =====
            InfoRow("Telefon mreža – trenutna", currentNetworkName)
            Spacer(Modifier.height(12.dp))
            // Taken from the active network of any transport, so on mobile data this can differ
            // from the WiFi row below.
            InfoRow("Telefon IP (aktivna mreža)", currentPhoneIp ?: "N/A")
            Spacer(Modifier.height(12.dp))
            // Already carries its N/A explanation, so no null fallback is needed here.
            InfoRow("Telefon IP (WiFi) – trenutni", currentWifiIp)
            Spacer(Modifier.height(12.dp))
            InfoRow("UUID uređaja", deviceId)
            Spacer(Modifier.height(20.dp))
            Divider()
            Spacer(Modifier.height(14.dp))
            // shareErrorLog returns false when it has nothing to send, and only that case gets a
            // toast here.
            Button(
                onClick = {
                    val sent = LogShare.shareErrorLog(context)
                    if (!sent) ToastHelper.show(context, "Nema error logova za slanje.")
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Slanje error logova") }
            Spacer(Modifier.height(10.dp))

            // Shown only when the running build carries FLAG_DEBUGGABLE. The exception is thrown
            // from the click handler on the main thread and is not caught here, so it reaches the
            // app's uncaught-exception handling.
            if (isDebuggable(context)) {
                Spacer(Modifier.height(10.dp))
                OutlinedButton(
                    onClick = { throw RuntimeException("TEST CRASH (uncaught)") },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("TEST CRASH") }
            }
        }
    }
}

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InfoTopBar() {
    TopAppBar(title = { Text("Dijagnostika") })
}

/**
 * Tests only the FLAG_DEBUGGABLE bit of the running app's ApplicationInfo flags; the mask drops
 * every other bit.
 */
private fun isDebuggable(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/**
 * Puts the label over the value, full width and left-aligned, with a divider under each row, so
 * every diagnostic entry has the same layout.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge
        )
        Divider(Modifier.padding(top = 10.dp))
    }
}

/**
 * Checks transports in the order WiFi, cellular, Ethernet, so a network reporting more than one is
 * named by the first match; no active network, no capabilities or any other transport gives "N/A".
 */
private fun getActiveNetworkName(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork ?: return "N/A"
    val caps = cm.getNetworkCapabilities(network) ?: return "N/A"

    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilna mreža"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
        else -> "N/A"
    }
}

/**
 * Returns the first non-loopback IPv4 address among the active network's link addresses, so an
 * IPv6-only link yields null; a missing network, missing link properties or any exception also
 * gives null.
 */
private fun getActiveIpv4(context: Context): String? {
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(network) ?: return null

        lp.linkAddresses
            .mapNotNull { it.address }
            .firstOrNull { addr ->
                addr is Inet4Address && !addr.isLoopbackAddress
            }
            ?.hostAddress
    } catch (_: Exception) {
        null
    }
}

/**
 * Vraća IP adresu trenutnog WiFi klijenta ako je telefon aktivno povezan na WiFi.
 * Ako nije WiFi (npr. mobilni / hotspot), vraća null.
 */
private fun getCurrentWifiClientIp(context: Context): String? {
    // Unlike getActiveIpv4, this gives a value only when the active network has the WiFi
    // transport, and it reads the address from WifiManager instead of from the link properties;
    // any exception gives null.
    return try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null

        val isWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        if (!isWifi) return null

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A missing connection info and an address of 0 both mean no IPv4 address is assigned, and
        // both map to null.
        val ipInt = wm.connectionInfo?.ipAddress ?: 0
        if (ipInt == 0) return null

        listOf(
            ipInt and 0xff,
            (ipInt shr 8) and 0xff,
            (ipInt shr 16) and 0xff,
            (ipInt shr 24) and 0xff
        ).joinToString(".")
    } catch (_: Exception) {
        null
    }
}

/**
 * Ping test ka desktopu na (ip,port).
 * Vraća true ako je desktop dostupan na ip/port, inače false.
 */
internal suspend fun pingDesktop(context: Context, ip: String, port: Int): Boolean {
    // canReachDesktop runs on the IO dispatcher so its blocking network work stays off the main
    // thread, and any exception it throws is reported as unreachable (false) instead of reaching
    // the caller's coroutine.
    return withContext(Dispatchers.IO) {
        try {
            canReachDesktop(ip, port)
        } catch (_: Exception) {
            false
        }
    }
}
