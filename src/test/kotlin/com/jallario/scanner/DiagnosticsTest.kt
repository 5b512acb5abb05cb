/*
 * Checks the diagnostics screen and the error log. For a saved pairing, it checks what
 * DeviceInfoActivity shows, its ping, removal of the pairing and sharing of the log. It also
 * checks how ErrorLogger stamps lines and caps its file.
 */
package com.jallario.scanner

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jallario.scanner.core.DeviceIdProvider
import com.jallario.scanner.core.ErrorLogger
import com.jallario.scanner.info.DeviceInfoActivity
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DiagnosticsTest : Harness() {

    /**
     * Scrolls first, since lower buttons may lie outside the visible part of the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun diagnosticsShows_pings_sendsTheLog_andRemovesThePairing() {
        // A plain listening socket plays the desktop; it accepts TCP connections but answers
        // nothing.
        ServerSocket(0).use { desktop ->
            savePairing(desktop.localPort, "abcd1234efgh5678")
            launch(DeviceInfoActivity::class.java)
            rule.onNodeWithText("1.1 (2)").assertExists()
            // Only the first and last four characters of the 16-character token are shown.
            rule.onNodeWithText("abcd...........5678").assertExists()
            rule.onNodeWithText(DeviceIdProvider.get(app)).assertExists()
            click("PING sa desktop aplikacijom")
            waitFor("✅ Poklapa se")

            click("Ukloni pairing")
            rule.onNodeWithText("OK").performClick()
            assertNull(prefs.getString("token", null))
            assertEquals("Uklonjen QR pairing.", toast())

            // With nothing logged yet, sharing only reports that in a toast.
            click("Slanje error logova")
            assertEquals("Nema error logova za slanje.", toast())
            ErrorLogger.log(app, "greška")
            click("Slanje error logova")
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the actual share intent, whose stream is the log file's
            // FileProvider URI.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(
                "content://com.jallario.scanner.fileprovider/files/errors.log",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
            )
        }
    }

    @Test
    fun shortTokensAreShownWhole() {
        prefs.edit().putString("token", "kratak").commit()
        launch(DeviceInfoActivity::class.java)
        rule.onNodeWithText("kratak").assertExists()
        rule.onNodeWithText("N/A (nije sačuvan)").assertExists()
    }

    @Test
    fun errorsAreAppendedWithTimeStamps() {
        ErrorLogger.log(app, "prva")
        ErrorLogger.log(app, "druga", IllegalStateException("uzrok"))
        val lines = ErrorLogger.getFile(app).readLines()
        // Each entry is one line: a timestamp with milliseconds, " | ", then the message; a
        // throwable adds its toString on the following line.
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \| prva""")))
        assertTrue(lines[1], lines[1].endsWith(" | druga"))
        assertEquals("java.lang.IllegalStateException: uzrok", lines[2])
    }

    @Test
    fun theLogIsEmptiedPastFiveMegabytes() {
        // 5 × 1024 × 1024 = 5,242,880 characters; the next log call empties the file before
        // appending, leaving one short line.
        ErrorLogger.getFile(app).writeText("x".repeat(5 * 1024 * 1024))
        ErrorLogger.log(app, "nova")
        val log = ErrorLogger.getFile(app).readText()
        assertTrue(log, log.length < 100 && log.endsWith(" | nova\n"))
    }
}
