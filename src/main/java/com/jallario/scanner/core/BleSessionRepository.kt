/*
 * Supplies one fixed user message saying another device is already connected to the desktop app.
 */
package com.jallario.scanner.core

object BleSessionRepository {
    fun pairingActiveMessage(): String =
        "Drugi uređaj je trenutno povezan sa desktop aplikacijom.\nSačekaj da završi ili ga isključi na računaru, pa pokušaj ponovo."
}
