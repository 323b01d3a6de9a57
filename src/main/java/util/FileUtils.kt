package util

import android.app.Activity
import android.content.Context
import java.io.File
import java.lang.ref.WeakReference

/**
 * Process-wide holder of the app context and the current activity, the storage root under the
 * app's files dir, and the file helpers of the session folders.
 */
object FileUtils {
    /** Set when an activity is created; the weak reference does not keep it alive. */
    @JvmStatic
    var currentActivity: WeakReference<Activity>? = null

    @JvmStatic
    var applicationContext: Context? = null

    /** The current activity while it is alive, else the application context. */
    @JvmStatic
    fun currentContext(): Context? = currentActivity?.get() ?: applicationContext

    /** Throws when no application context has been set yet. */
    @JvmStatic
    fun applicationContext(): Context = applicationContext!!

    @JvmStatic
    fun appContext(): Context? = applicationContext

    @JvmStatic
    fun getAppContext(): Context? = applicationContext

    @JvmStatic
    fun context(): Context? = applicationContext

    @JvmStatic
    fun getContext(): Context? = applicationContext

    /**
     * The folder that holds one sub-folder per session, under the app's files dir; null without a
     * context. With create set, the folder is made when missing.
     */
    @JvmStatic
    fun rootPath(create: Boolean): String? {
        val context = applicationContext ?: return null
        val root = File(context.filesDir, "sessions")
        if (create && !root.exists()) {
            root.mkdirs()
        }
        return root.absolutePath
    }

    @JvmStatic
    fun getRootUrl(create: Boolean): String? = rootPath(create)

    /** A fresh name for a recording run's folder (StartRecordingSession). */
    @JvmStatic
    fun newSessionName(): String = java.util.UUID.randomUUID().toString()

    /** The session.json of the session folder [name], or null when it is missing or unreadable. */
    @JvmStatic
    fun readSessionJson(name: String?): org.json.JSONObject? = try {
        val file = File(FileHelper.sessionDirectory(name), "session.json")
        if (file.exists()) org.json.JSONObject(file.readText()) else null
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun storageRoot(create: Boolean): String? = rootPath(create)

    @JvmStatic
    fun sessionRoot(create: Boolean): String? = rootPath(create)

    @JvmStatic
    fun getSessionsRoot(create: Boolean): String? = rootPath(create)

    /** A session folder is named by its session id; a file inside it takes its folder's name. */
    @JvmStatic
    fun sessionIdOf(file: File): String =
        if (file.isDirectory) file.name else file.parentFile?.name ?: ""

    /** Slots: 0 = data file, 1 = video, 2 = encrypted video zip; a missing one is null. */
    @JvmStatic
    fun getSessionFiles(dir: File): Array<File?> {
        val files = arrayOfNulls<File>(3)
        for (f in dir.listFiles() ?: emptyArray()) {
            val name = f.name
            when {
                files[0] == null && name.startsWith("data") -> files[0] = f
                files[2] == null && isVideoFile(name) && name.endsWith(".zip") -> files[2] = f
                files[1] == null && isVideoFile(name) && !name.endsWith(".zip") -> files[1] = f
            }
        }
        return files
    }

    @JvmStatic
    fun isVideoFile(name: String): Boolean = name.startsWith("video")

    @JvmStatic
    fun isVideoFileName(name: String): Boolean = isVideoFile(name)

    @JvmStatic
    fun isDataFileName(name: String): Boolean = name.startsWith("data")

    @JvmStatic
    fun isLogFile(name: String): Boolean = name.endsWith(".log")

    @JvmStatic
    fun stripExtension(name: String): String = name.substringBeforeLast('.')

    /** Null when the file can't be read (a folder, a missing file). */
    @JvmStatic
    fun readText(file: File): String? = readTextOrNull(file)

    @JvmStatic
    fun readTextOrNull(file: File): String? = try {
        if (file.exists()) file.readText() else null
    } catch (e: Exception) {
        null
    }

    /** Total length in bytes of the files under the folder. */
    @JvmStatic
    fun directorySize(dir: File?): Long =
        dir?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    @JvmStatic
    fun deleteRecursively(file: File?) {
        file?.deleteRecursively()
    }

    @JvmStatic
    fun deleteDirectory(dir: File?) = deleteRecursively(dir)

    @JvmStatic
    fun folderDelete(file: File?) = deleteRecursively(file)

    /** Rounds a video dimension up to a multiple of 16, the encoder's block size. */
    @JvmStatic
    fun roundUp(value: Int): Int = (value + 15) / 16 * 16
}
