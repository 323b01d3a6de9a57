package util

import java.io.File

/** Small file checks and the session directory path. */
object FileHelper {
    /** True when the file is null or not on disk. */
    @JvmStatic
    fun isMissing(file: File?): Boolean = file == null || !file.exists()

    /** The path of the session directory [name] under the storage root. */
    @JvmStatic
    fun sessionDirectory(name: String?): String = File(FileUtils.rootPath(true) ?: "", name ?: "").absolutePath
}
