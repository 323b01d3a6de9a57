package app.session4

import android.content.Context
import android.media.AudioDeviceInfo

/** Holds the audio capabilities detector whose routed device the routing tasks follow. */
class DetectorHolder {
    @JvmField
    var detector: Detector? = null

    /** Audio capabilities of [source]; [update] keeps the latest report. */
    class Detector(@JvmField val source: Context?, @JvmField val settings: Any?) {
        @JvmField
        var routedDevice: AudioDeviceInfo? = null

        @JvmField
        var report: Any? = null

        fun update(report: Any?) {
            this.report = report
        }
    }
}
