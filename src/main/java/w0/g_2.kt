package w0

import android.net.Uri
import android.os.Bundle

/** Builds a content item ([h_2]): flags, extras and link URI. */
interface g_2 {
    fun build(): h_2

    fun j(flags: Int)

    fun setExtras(extras: Bundle?)

    fun a(linkUri: Uri?)
}
