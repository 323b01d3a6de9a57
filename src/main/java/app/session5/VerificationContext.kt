package app.session5

/**
 * Holds the verification context.
 */
data class VerificationContext(
    val environment: VerificationEnvironment,
    val deviceInfo: DeviceInfo,
    val appInfo: AppInfo,
    val sessionInfo: SessionInfo?,
    val networkStatus: NetworkStatus,
    val pendingCounts: PendingCounts?,
    val forceRefresh: Boolean
)
