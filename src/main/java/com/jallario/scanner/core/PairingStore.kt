/*
 * Reads and clears the pairing values in the same pairing prefs that startup reads. get returns
 * null when ip or token is absent and uses 5150 as the default port. Unlike startup, it accepts
 * blank strings.
 */
package com.jallario.scanner.core

import android.content.Context

object PairingStore {

    private const val PREFS = "pairing"

    class Pairing(val ip: String, val token: String, val port: Int)

    fun get(context: Context): Pairing? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ip = prefs.getString("ip", null) ?: return null
        val token = prefs.getString("token", null) ?: return null
        return Pairing(ip, token, prefs.getInt("ws_port", 5150))
    }

    /**
     * Also removes paired and blocked_until_ms, but leaves device_id in place.
     */
    fun clearPairing(context: Context) {
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("ip")
            .remove("token")
            .remove("ws_port")
            .remove("paired")
            .remove("blocked_until_ms")
            .apply()
    }
}
