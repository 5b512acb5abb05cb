// Stand-in for the desktop tray app (a server that can't be had here): a WebSocket server on 127.0.0.1 with a
// random token. It shows its pairing QR by writing it to a PNG file and prints the URL; answers /pair with PAIRED,
// BUSY or COOLDOWN|sec; answers each text from the device that holds the session with ACK or "Invalid message";
// the operator's "kick" sends FORCE_DISCONNECT|45 to the holder and cools that device down for 45 s.
// Settings: -Dtray.port (5150), -Dtray.qr (target/tray-qr.png).
package com.jallario.tray

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class Tray(port: Int, private val qrFile: File) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    val token = UUID.randomUUID().toString().replace("-", "")
    val pairUrl = "ws://127.0.0.1:$port/pair?token=$token"
    val started = CountDownLatch(1)

    private var holder: WebSocket? = null
    private var holderDevice: String? = null
    private val cooldownUntil = ConcurrentHashMap<String, Long>()

    override fun onStart() {
        writeQr(pairUrl, qrFile)
        println("Tray: QR za uparivanje u $qrFile -> $pairUrl")
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val uri = URI(handshake.resourceDescriptor)
        val params = uri.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
        if (uri.path != "/pair" || params["token"] != token) {
            conn.close()
            return
        }
        val device = params["deviceId"].orEmpty()
        val leftMs = (cooldownUntil[device] ?: 0L) - System.currentTimeMillis()
        synchronized(this) {
            when {
                leftMs > 0 -> {
                    conn.send("COOLDOWN|${(leftMs + 999) / 1000}")
                    conn.close()
                }
                holderDevice == null || holderDevice == device -> {
                    holder = conn
                    holderDevice = device
                    conn.send("PAIRED")
                    println("Tray: uparen uređaj $device")
                }
                else -> {
                    conn.send("BUSY")
                    conn.close()
                }
            }
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(this) {
            if (conn == holder) {
                holder = null
                holderDevice = null
            }
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        if (conn != holder) return
        println("Tray: primljeno \"$message\"")
        conn.send(if (message.isBlank() || message.any { it.isISOControl() }) "Invalid message" else "ACK")
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        println("Tray: greška ${ex.message}")
    }

    // The operator's command: drop the device that holds the session and cool it down for 45 s
    fun kick() {
        synchronized(this) {
            val conn = holder ?: return
            cooldownUntil[holderDevice.orEmpty()] = System.currentTimeMillis() + 45_000L
            conn.send("FORCE_DISCONNECT|45")
            conn.close()
            holder = null
            holderDevice = null
        }
    }
}

// The QR takes the middle half of the picture, with a wide white border, as on the tray's screen
fun writeQr(text: String, file: File) {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
    val scale = 8
    val border = matrix.width * scale / 2
    val size = matrix.width * scale + 2 * border
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, size, size)
    g.color = Color.BLACK
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (matrix[x, y]) g.fillRect(border + x * scale, border + y * scale, scale, scale)
    }
    g.dispose()
    file.absoluteFile.parentFile.mkdirs()
    ImageIO.write(image, "png", file)
}

fun main() {
    val tray = Tray(
        System.getProperty("tray.port", "5150").toInt(),
        File(System.getProperty("tray.qr", "target/tray-qr.png"))
    )
    tray.isReuseAddr = true
    tray.start()
    tray.started.await()
    println("Tray: radi. Upiši \"kick\" da prekineš vezu sa uparenim uređajem.")
    while (true) {
        val line = readLine() ?: break
        if (line.trim() == "kick") tray.kick()
    }
    Thread.sleep(Long.MAX_VALUE)
}
