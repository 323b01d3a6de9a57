package app.device

import android.content.Context
import android.os.Build
import app.session5.getDeviceId

/** The device identifiers written into debug log entries: (Android id, model). */
object DeviceIds {
    @JvmStatic
    fun identifiers(context: Context?): Pair<String?, String?> =
        Pair(context?.let { getDeviceId(it) } ?: "", Build.MODEL)
}
