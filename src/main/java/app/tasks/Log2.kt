package app.tasks

import android.util.Log

/** Info log of the media roles (media3's Log.i with its tag). */
object Log2 {
    @JvmStatic
    fun info(message: String) {
        Log.i("MediaCodecAdapter", message)
    }
}
