package app.session5

import android.content.Context
import android.provider.Settings

/**
 * The device's Android id, sent with a cancel request.
 */
fun getDeviceId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
