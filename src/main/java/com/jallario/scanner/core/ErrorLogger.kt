/*
 * Appends timestamped entries to errors.log in the app files directory; when an exception is
 * given, its class name, message and stack trace are added. Writes are serialized on a private
 * lock, and any error while writing is swallowed. getFile returns the same file so it can be
 * shared.
 */
package com.jallario.scanner.core

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ErrorLogger {

    private const val FILE_NAME = "errors.log"
    // 5 MB limit (lagani, ali dovoljno velik)
    private const val MAX_BYTES = 5L * 1024L * 1024L

    private val lock = Any()

    fun log(context: Context, message: String, ex: Throwable? = null) {
        // A new formatter is created on each call, so no SimpleDateFormat instance is shared
        // between threads.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        val sb = StringBuilder()
        sb.append(ts).append(" | ").append(message).append("\n")
        if (ex != null) {
            sb.append(ex::class.java.name)
                .append(": ")
                .append(ex.message)
                .append("\n")
                .append(stackTrace(ex))
                .append("\n")
        }

        // The lock makes the size check, truncation and append a single step for callers in this
        // process.
        synchronized(lock) {
            try {
                val f = File(context.filesDir, FILE_NAME)

                // rotacija: ako je preveliko -> obriši (lagano i bez cijele logike rolling loga)
                if (f.exists() && f.length() >= MAX_BYTES) {
                    // Once the file reaches 5 MB it is emptied and the log restarts from the new
                    // entry. The file can therefore pass the limit by at most one entry.
                    f.writeText("", Charsets.UTF_8)
                }

                f.appendText(sb.toString(), Charsets.UTF_8)
            } catch (e: Throwable) {
                // namjerno prazno: logger ne smije rušiti app
            }
        }
    }

    fun getFile(context: Context): File = File(context.filesDir, FILE_NAME)

    private fun stackTrace(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
