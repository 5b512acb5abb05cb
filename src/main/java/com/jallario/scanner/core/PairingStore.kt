package com.jallario.scanner.core

import android.content.Context

object PairingStore {

    private const val PREFS = "pairing"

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
