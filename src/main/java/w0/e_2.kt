package w0

import android.content.ClipData
import android.view.ContentInfo

/** A content item: its clip, flags, source and the platform object it wraps. */
interface e_2 {
    fun c(): ClipData

    fun e(): Int

    fun b(): Int

    fun i(): ContentInfo
}
