package app.session5

import java.io.File
import java.io.FileFilter

/** Kind 1: the files of a session folder waiting for upload (data, video, icon, debug log, bundle). */
class SessionFileFilter(@JvmField val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean =
        file.isFile && FileType.values().any { it.matches(file.name) }
}
