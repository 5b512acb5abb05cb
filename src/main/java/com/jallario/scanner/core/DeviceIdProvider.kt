/*
 * Returns a per-install id stored under device_id in the pairing prefs. On first use it creates a
 * random UUID and saves it asynchronously with apply.
 */
package com.jallario.scanner.core

import android.content.Context
import java.util.UUID

object DeviceIdProvider {

    private const val PREFS = "pairing"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = prefs.getString(KEY, null)
        // A blank stored value is treated as absent and replaced with a new id.
        if (!cached.isNullOrBlank()) return cached

        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, created).apply()
        return created
    }
}
