/*
 * Shows a toast on the application context and cancels the previous one first, so rapid calls
 * replace the message instead of queueing behind it.
 */
package com.jallario.scanner.core

import android.content.Context
import android.widget.Toast

object ToastHelper {
    private var lastToast: Toast? = null

    fun show(context: Context, message: String, long: Boolean = false) {
        // ukloni prethodni toast da se ne gomila
        lastToast?.cancel()

        val duration = if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        lastToast = Toast.makeText(context.applicationContext, message, duration)
        lastToast?.show()
    }
}
