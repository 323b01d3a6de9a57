package app.prefs

import android.content.SharedPreferences

/**
 * The "UXCamPreferences" store as read by the debug log (created lazily by buildLogEntry); [values]
 * are the names of the stored entries.
 */
class PreferenceStore(val preferences: SharedPreferences) {
    val values: Any
        get() = preferences.all.keys.toTypedArray()

    companion object {
        @JvmField
        var instance: PreferenceStore? = null
    }
}
