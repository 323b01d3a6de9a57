package app.session5

import app.config.EncoderSelection
import util.FileUtils
import java.io.File

/** Where a recording's files lie, the shared encoder selection, and the hash step of the value classes. */
object RecordingPaths {
    /** The encoder selection shared by all controllers; set once under this class's lock. */
    @JvmField
    @Volatile
    var selection: EncoderSelection? = null

    private val fileTracker = FilePathTracker()

    @JvmStatic
    fun getFileTracker(): FilePathTracker = fileTracker

    @JvmStatic
    fun getStorageRoot(): String? = FileUtils.rootPath(true)

    /** True when the session's folder stands under [root]. */
    @JvmStatic
    fun isSessionInRoot(sessionId: String?, root: String?): Boolean =
        sessionId != null && root != null && File(root, sessionId).isDirectory

    /** The video output file inside the session's folder; the folder is made when missing. */
    @JvmStatic
    fun sessionFolderFor(sessionId: String?): File {
        val folder = File(FileUtils.rootPath(true) ?: "", sessionId.orEmpty())
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return File(folder, "video.mp4")
    }

    /** The log files under [dir], leaving out those of the session [excludedSessionId] and of preserved folders (upload off). */
    @JvmStatic
    fun listSessionFiles(dir: File, excludedSessionId: String?): List<File> =
        dir.walkTopDown().filter {
            it.isFile && FileUtils.isLogFile(it.name) && FileUtils.sessionIdOf(it) != excludedSessionId
                && !File(it.parentFile, ".preserved").exists()
        }.toList()

    /** One step of a field-wise hash: (hash of value + accumulated) * 31. */
    @JvmStatic
    fun mixHash(value: Int, accumulated: Int): Int = (Integer.hashCode(value) + accumulated) * 31
}
