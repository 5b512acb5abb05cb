/*
 * Logs uncaught exceptions with their thread name through ErrorLogger, then passes them to
 * whatever handler was installed before.
 */
package com.jallario.scanner

import android.app.Application
import com.jallario.scanner.core.ErrorLogger

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            ErrorLogger.log(this, "FATAL crash on thread=${t.name}", e)
            handler?.uncaughtException(t, e)
        }
    }
}
