/*
 * Runs one desktop ping as a suspend function value that takes a CoroutineScope, so it can be
 * handed straight to launch. It awaits pingDesktop, clears the in-progress state, writes a result
 * line naming the port and then shows a toast with the outcome. The two MutableState holders are
 * shared with whatever screen composes them.
 */
package com.jallario.scanner.info

import android.content.Context
import androidx.compose.runtime.MutableState
import com.jallario.scanner.core.ToastHelper
import kotlinx.coroutines.CoroutineScope

internal class DeviceInfoActivityDeviceInfoScreenPingClosure(
    private val context: Context,
    private val desktopIp: String,
    private val desktopPort: Int,
    private val pingInProgress: MutableState<Boolean>,
    private val pingResultText: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = pingDesktop(context, desktopIp, desktopPort)
        pingInProgress.value = false
        pingResultText.value =
            if (ok) {
                "Desktop je dostupan (port $desktopPort se vidi sa telefona)."
            } else {
                "Desktop nije dostupan. Proveri mrežu i da li Tray radi na portu $desktopPort."
            }
        ToastHelper.show(
            context = context,
            message = if (ok) "Desktop aplikacija je dostupna ✅" else "Desktop aplikacija nije dostupna ❌",
        )
    }
}
