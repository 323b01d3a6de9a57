/*
 * Snapshot of a session's backend id, its stage and its on-device session and video counts.
 */
package app.session5

data class SessionInfo(
    val backendSessionId: String?,
    val sessionStage: SessionStage,
    val sessionsPendingOnDevice: Int,
    val videosPendingOnDevice: Int,
    val sessionsRecordedOnDevice: Int,
    val videosRecordedOnDevice: Int
) {
    /**
     * Uses stage REVERIFY and all counts zero, so only the id varies.
     */
    constructor(backendSessionId: String?) : this(
        backendSessionId = backendSessionId,
        sessionStage = SessionStage.REVERIFY,
        sessionsPendingOnDevice = 0,
        videosPendingOnDevice = 0,
        sessionsRecordedOnDevice = 0,
        videosRecordedOnDevice = 0
    )

    /**
     * With the single-argument constructor and a null id, this returns true.
     */
    fun needsReverify (): Boolean =
        sessionStage == SessionStage.REVERIFY && backendSessionId.isNullOrEmpty()
}
