/*
 * Opens PairingBusyActivity as the root of a new task, clearing the existing task, then finishes
 * the calling activity.
 */
package com.jallario.scanner.core

import android.app.Activity
import android.content.Intent
import com.jallario.scanner.pairing.PairingBusyActivity

object ConnectionUiRouter {
    fun goBusy(activity: Activity) {
        val intent = Intent(activity, PairingBusyActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }
}
