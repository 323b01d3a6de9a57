package ic

import app.session5.SessionHelper
import java.io.File

/** Reads what a session folder holds about its session. */
object SessionFiles {
    /** The backend session id from the folder's upload manifest; null when there is none. */
    @JvmStatic
    fun getBuildType(folder: File): String? =
        SessionHelper.readManifest(File(folder, "upload_manifest.json"))?.backendSessionId
}
