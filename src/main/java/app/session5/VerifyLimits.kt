package app.session5

data class VerifyLimits(
    val maxPendingSessions: Int?,
    val maxOfflineVideos: Int?,
) {
    // The names SessionManager3 reads the offline-session quota by: the backend's limit, then its
    // fallback. A 0 (what optInt reads for a reply without the field) is no limit.
    val maxOfflineSessions: Int? get() = maxPendingSessions?.takeIf { it > 0 }
    val fallbackMaxOfflineSessions: Int? get() = maxOfflineVideos?.takeIf { it > 0 }

    /**
     * One-argument form sets only the offline video limit and leaves maxPendingSessions null.
     */
    constructor(maxOfflineVideos: Int?) : this(null, maxOfflineVideos)
}
