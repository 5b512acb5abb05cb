/*
 * Reads the saved pairing flag once at creation and renders the home screen with it, always in the
 * light theme.
 */
package com.jallario.scanner.home

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import com.jallario.scanner.core.BaseConnectedActivity
import com.jallario.scanner.ui.theme.PairingScannerTheme

class HomeActivity : BaseConnectedActivity() {

    /**
     * The home button sets this before it starts an activity, and onResume clears it, so further
     * taps are ignored until the user comes back.
     */
    var isNavigating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val hasPairing = getSharedPreferences("pairing", Context.MODE_PRIVATE).getBoolean("paired", false)
        setContent {
            PairingScannerTheme(false) {
                HomeActivityOnCreateScreenClosure(this, hasPairing)()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        isNavigating = false
    }
}
