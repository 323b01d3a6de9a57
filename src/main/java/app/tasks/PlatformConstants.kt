package app.tasks

import android.os.Build

/** The platform level read by the player tasks. */
object PlatformConstants {
    @JvmField
    val VALUE: Int = Build.VERSION.SDK_INT
}
