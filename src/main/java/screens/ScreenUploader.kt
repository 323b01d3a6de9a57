package screens

import android.content.Context
import app.session5.ModularFileUploader
import app.session5.RecordingPaths
import app.session5.SessionHelper
import java.io.File
import util.FileUtils

/**
 * Uploads the screen images ("icon" files) waiting under the storage root; each goes through its
 * own modular uploader, which sends it as an auxiliary file.
 */
class ScreenUploader(private val context: Context, kind: Int, retry: Boolean) {
    fun upload() {
        val root = FileUtils.rootPath(false) ?: return
        File(root).walkTopDown().filter { it.isFile && it.name.startsWith("icon") }.forEach { file ->
            ModularFileUploader(
                SessionHelper(0), SessionHelper(0), SessionHelper(SessionHelper(0)), SessionHelper(0),
                null, RecordingPaths.getFileTracker(), null
            ).startUpload(context, file)
        }
    }
}
