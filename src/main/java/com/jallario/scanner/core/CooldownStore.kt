/*
 * Stores a cooldown deadline in private preferences: start sets it, remainingMs reports the time
 * left, and clear drops it.
 */
package com.jallario.scanner.core

import android.content.Context

object CooldownStore {

    private const val PREFS = "pairing"
    private const val KEY_BLOCK_UNTIL = "blocked_until_ms"

    fun start(context: Context, seconds: Int, commitNow: Boolean = false) {
        // Multiplying by 1000L keeps the math in Long, so 90 seconds adds 90000 ms without Int
        // overflow.
        val until = System.currentTimeMillis() + seconds * 1000L
        val editor = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_BLOCK_UNTIL, until)

        // commit writes before returning, while apply writes in the background.
        if (commitNow) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_BLOCK_UNTIL).apply()
    }

    /**
     * A missing deadline (default 0) or a past one gives a negative difference, which is clamped
     * to 0.
     */
    fun remainingMs(context: Context): Long {
        return (
                context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getLong(KEY_BLOCK_UNTIL, 0L) - System.currentTimeMillis()
                ).coerceAtLeast(0L)
    }
}
