package app.nativelib

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/** A native library found in an APK: the open APK and the library's entry; the caller closes the APK. */
class NativeLibResult(val kind: Int, val flag: Boolean) {
    @JvmField
    var zipFile: ZipFile? = null

    @JvmField
    var entry: ZipEntry? = null
}
