package app.session5

import android.app.Application

/**
 * Where SessionManager3 hands a verified session: the lifecycle makes it the active session.
 * The sync manager is the one the container's periodic sync drives.
 */
internal class NetworkStore(
    val context: Application,
    val syncManager: Any?,
    private val lifecycle: SessionLifecycleManager
) {
    suspend fun dispatch(session: SessionContext) {
        lifecycle.onVerificationCompleted(session)
    }
}
