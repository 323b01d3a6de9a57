package app.session5

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Builds the VerificationContext of a start or a re-verification: where the backend is, the
 * device, the app, the network and the sessions still waiting on the device under [rootPath].
 */
class SessionInfoProvider(
    private val context: Context,
    private val configHolder: ConfigHolder,
    private val store: SessionHelper,
    private val rootPath: String,
) {
    companion object {
        /**
         * The backend the SDK verifies with; the host points it at its server through baseUrl.
         */
        @JvmStatic
        var environment = VerificationEnvironment(VerificationType.DEFAULT)
    }

    fun create(request: StartRequest): VerificationContext = build(null, false)

    fun buildReverifyStart(sessionInfo: SessionInfo): VerificationContext = build(sessionInfo, true)

    private fun build(sessionInfo: SessionInfo?, forceRefresh: Boolean): VerificationContext {
        // Each folder under the root is a session waiting for upload; those holding an mp4 count
        // as videos.
        val sessions = File(rootPath).listFiles { f -> f.isDirectory }.orEmpty()
        val videos = sessions.count { dir -> dir.walk().any { it.extension == "mp4" } }
        return VerificationContext(
            environment = environment,
            deviceInfo = DeviceInfo("android", Build.VERSION.RELEASE ?: ""),
            appInfo = AppInfo(context.packageName),
            sessionInfo = sessionInfo,
            networkStatus = NetworkStatus(network.NetworkChecks.isOnline(context)),
            pendingCounts = PendingCounts(sessions.size, videos, 0),
            forceRefresh = forceRefresh,
        )
    }
}
