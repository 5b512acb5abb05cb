/*
 * Renders the home screen as a composable function object: a Material 3 Scaffold on the theme
 * background color, with its top bar and body delegated to closures built from the same activity.
 * The companion's openDiagnostics guards navigation to the device info screen with the activity's
 * isNavigating flag.
 */
package com.jallario.scanner.home

import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.jallario.scanner.info.DeviceInfoActivity

class HomeActivityOnCreateScreenClosure(
    private val activity: HomeActivity,
    private val hasPairing: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val bgColor = MaterialTheme.colorScheme.background

        Scaffold(
            topBar = { HomeActivityOnCreateTopBarClosure(activity)() },
            containerColor = bgColor,
            content = { HomeActivityOnCreateBodyClosure(activity, hasPairing)(it) }
        )
    }

    companion object {
        // Opens the device info screen once; further calls are ignored while navigation is pending.
        @JvmStatic
        internal fun openDiagnostics(activity: HomeActivity) {
            if (activity.isNavigating) {
                return
            }
            activity.isNavigating = true
            activity.startActivity(Intent(activity, DeviceInfoActivity::class.java))
        }
    }
}
