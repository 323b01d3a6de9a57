package app.session5

import util.FileUtils
import java.io.File

/** Removes a data file from the SDK's storage root. */
object DataFileCleaner {
    @JvmStatic
    fun clear(name: String) {
        val root = FileUtils.rootPath(false) ?: return
        File(root, name).delete()
    }
}
