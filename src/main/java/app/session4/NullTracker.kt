package app.session4

import android.content.Context
import android.media.AudioDeviceInfo

/** Builds an audio capabilities report for a routed device: (context, settings, device type). */
object NullTracker {
    @JvmStatic
    fun create(source: Context?, settings: Any?, device: AudioDeviceInfo?): Any =
        Triple(source, settings, device?.type)
}
