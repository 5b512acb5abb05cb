/*
 * Shares errors.log through the system chooser using a FileProvider content URI. Returns false,
 * and starts nothing, when the file is missing or empty.
 */
package com.jallario.scanner.core

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider

object LogShare {

    fun shareErrorLog(context: Context): Boolean {
        val f = ErrorLogger.getFile(context)
        if (!f.exists() || f.length() == 0L) return false

        // The authority must match a FileProvider declared as packageName.fileprovider; otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            f
        )

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "PairingScanner – error log")
            putExtra(Intent.EXTRA_TEXT, "U prilogu je errors.log")
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The clipData carrying the URI, together with the read-grant flag, lets the read
            // permission reach the app the user picks.
            clipData = ClipData.newUri(context.contentResolver, "errors.log", uri)
        }

        context.startActivity(Intent.createChooser(intent, "Pošalji error logove"))
        return true
    }
}
