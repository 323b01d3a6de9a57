package app.session5

data class VerifyLimits(
    val maxPendingSessions: Int?,
    val maxOfflineVideos: Int?,
) {
    /**
     * One-argument form sets only the offline video limit and leaves maxPendingSessions null.
     */
    constructor(maxOfflineVideos: Int?) : this(null, maxOfflineVideos)
}
