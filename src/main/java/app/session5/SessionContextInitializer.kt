package app.session5

import android.app.Activity

/**
 * Makes a verified session the active one; zb.SessionManager then checks that it became active.
 */
class SessionContextInitializer {
    /** The recording starter: the container's service handler. */
    val recordingStarter: () -> app.ui.ResultListener = { ServiceContainer.instance.getResultListener() }

    fun initialize(sessionContext: SessionContext, activity: Activity?) {
        // The session's debug log file opens in its folder, at the verified log level.
        ServiceContainer.instance.appComponents.logLevel = sessionContext.verifiedSettings.logLevel ?: 0
        ServiceContainer.instance.getSessionFileManager().startSession(sessionContext)
        SessionLifecycleManager.instance?.onVerificationCompleted(sessionContext)
    }

    /** Makes the verified session the active one, from a coroutine. */
    suspend fun save(sessionContext: SessionContext) = initialize(sessionContext, null)
}
