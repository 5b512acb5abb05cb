package com.jallario.scanner.startup

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Desktop se smatra dostupnim kada se TCP veza na ip:port otvori u kratkom roku
suspend fun canReachDesktop(ip: String, port: Int): Boolean = withContext(Dispatchers.IO) {
    try {
        Socket().use { it.connect(InetSocketAddress(ip, port), 1000) }
        true
    } catch (e: Exception) {
        false
    }
}
