package decision

import app.session5.FilePathTracker
import app.session5.SessionHelper
import util.FileUtils
import android.content.Intent
import com.uxcam.service.UploadService

/** The helpers an upload decision asks; secondary checks the monthly mobile-data quota. */
class UploadDecisionHelper(@JvmField val primary: SessionHelper, @JvmField val secondary: SessionHelper) {
    companion object {
        /** Stops the upload service once no file is tracked for upload any more. */
        @JvmStatic
        fun stopUploadServiceIfIdle() {
            if (FilePathTracker.defaultTracker.trackedPaths.isEmpty()) {
                val context = FileUtils.context() ?: return
                context.stopService(Intent(context, UploadService::class.java))
            }
        }
    }
}
