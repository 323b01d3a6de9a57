package app.session5

import java.io.File

data class SessionContext(
    val localSessionId: String,
    val backendSessionId: String?,
    val verifiedSettings: VerifiedSettings,
    val sessionFolder: File,
    val createdTime: Long,
    val videoConfig: VideoSessionConfig?,
    val offlineReason: OfflineReason?
) {
    /**
     * A session is offline exactly when no backend session id was assigned.
     */
    val isOffline = backendSessionId == null

    /** The session is recorded in the upload store when its settings allow upload. */
    val persistForUpload: Boolean get() = verifiedSettings.uploadEnabled

    /** The verified settings JSON that travels with the session. */
    val metadata: org.json.JSONObject get() = verifiedSettings.rawSettings
}
