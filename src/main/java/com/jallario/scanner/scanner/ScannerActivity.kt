/*
 * Sends each text reported by the camera screen over the shared WebSocket service, then reports
 * the desktop's reply with a beep and coloured toasts. A scan goes out only when no earlier one is
 * waiting for a reply and no cooldown is running. Sending sets both flags, and a 5-second timer
 * clears both. Replies reach a listener that is attached only between onResume and onPause and
 * handles them on the UI thread; "ACK" or "Invalid message" clears only the waiting flag.
 */
package com.jallario.scanner.scanner

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import com.jallario.scanner.R
import com.jallario.scanner.beep.SoundPlayer
import com.jallario.scanner.camera.CameraScreen
import com.jallario.scanner.core.BaseConnectedActivity
import com.jallario.scanner.core.ToastHelper
import com.jallario.scanner.core.WebSocketService

class ScannerActivity : BaseConnectedActivity() {

    /**
     * True from a send until an "ACK" or "Invalid message" reply arrives, or until the cooldown
     * ends.
     */
    private var isSending = false
    /**
     * Set on every send and cleared only by the timer, so the next scan still waits the full 5
     * seconds even after a quick ACK.
     */
    private var cooldownActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CameraScreen { scanned ->
                send(scanned)
            }
        }
    }

    private val messageListener: (String) -> Unit = { msg ->
        runOnUiThread {
            when {
                // These control messages, and any other text that matches no branch, leave the
                // flags and the screen unchanged here.
                msg.startsWith("FORCE_DISCONNECT") ||
                        msg == "BUSY" ||
                        msg.startsWith("COOLDOWN|") ||
                        msg == "PAIRED" -> {
                    // ove poruke se ovde ignorišu
                }
                msg == "ACK" -> {
                    SoundPlayer.playBeep(this)
                    showSuccess("✔ Primljeno!")
                    isSending = false // spremno za novi sken
                }
                msg == "Invalid message" -> {
                    showError("✘ Poruka nije validna!")
                    isSending = false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        WebSocketService.addOnMessageListener(messageListener)
    }

    override fun onPause() {
        super.onPause()
        WebSocketService.removeOnMessageListener(messageListener)
    }

    private fun send(text: String) {
        // Blokiraj slanje dok je cooldown ili dok čekamo ACK
        if (cooldownActive || isSending) return

        // When the link is down nothing is sent and neither flag is set, so the next scan runs
        // this check again.
        if (!WebSocketService.isConnected) {
            ToastHelper.show(this, "Veza sa desktop aplikacijom je prekinuta.")
            WebSocketService.disconnectAndNotify()
            return
        }

        isSending = true
        cooldownActive = true
        WebSocketService.send(text)
        ToastHelper.show(this, "Poruka poslata računaru ✅")
        startCooldown()
    }

    // --- 🔔 CRVENI TOST sa našim layoutom ---
    private fun showError(msg: String) {
        val layout = layoutInflater.inflate(R.layout.toast_error, null)

        val txt = layout.findViewById<TextView>(R.id.txtMessage)
        txt.text = msg

        val toast = Toast(this)
        toast.view = layout
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)

        toast.show()
    }

    // --- ✅ ZELENI TOST sa našim layoutom ---
    private fun showSuccess(msg: String) {
        val layout = layoutInflater.inflate(R.layout.toast_success, null)

        val txt = layout.findViewById<TextView>(R.id.txtMessage)
        txt.text = msg

        val toast = Toast(this)
        toast.view = layout
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0) // centrirano na sredini

        toast.show()
    }

    private fun startCooldown() {
        // The callback runs on the main thread after 5000 ms. Example: a send at 0 s with an ACK
        // at 1 s still blocks scans until 5 s, and a lost ACK is released at the same point.
        window.decorView.postDelayed({
            cooldownActive = false
            isSending = false // dozvoli novi sken ak je ACK kasnio ili nije stigao
        }, 5000L)
    }
}
