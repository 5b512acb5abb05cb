package com.jallario.scanner.beep

import android.content.Context
import android.media.MediaPlayer
import com.jallario.scanner.R

object SoundPlayer {
    private var player: MediaPlayer? = null
    /** Toca o beep de res/raw sempre do início */
    fun playBeep(context: Context) {
        try {
            player?.release()
            player = MediaPlayer.create(context, R.raw.beep) // usa o beep em res/raw
            player?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
