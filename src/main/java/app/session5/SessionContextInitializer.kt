package app.session5

import android.app.Activity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Makes a verified session the active one and starts its recording on the given activity (or the
 * one in front); zb.SessionManager then checks that it became active.
 */
class SessionContextInitializer {
    /** The recording starter: the container's service handler. */
    val recordingStarter: () -> app.ui.ResultListener = { ServiceContainer.instance.getResultListener() }

    suspend fun initialize(sessionContext: SessionContext, activity: Activity?) {
        // The session's debug log file opens in its folder, at the verified log level.
        ServiceContainer.instance.appComponents.logLevel = sessionContext.verifiedSettings.logLevel ?: 0
        // The verified upload forms (one per file folder) become the container's upload config.
        sessionContext.metadata.optJSONObject("data")?.optJSONObject("s3")?.let { forms ->
            ServiceContainer.instance.sessionPayload = with(ServiceContainer.instance.sessionPayload) {
                SessionPayload(forms, priority, dryRun, allowRetry, maxCount, 0)
            }
        }
        ServiceContainer.instance.getSessionFileManager().startSession(sessionContext)
        SessionLifecycleManager.instance?.onVerificationCompleted(sessionContext)
        withContext(Dispatchers.Main) {
            ResolveActivityJob(ServiceContainer.instance.getSessionManager(), activity, Ref.BooleanRef(), Ref.BooleanRef(), sessionContext).run()
        }
    }

    /** Makes the verified session the active one, from a coroutine. */
    suspend fun save(sessionContext: SessionContext) = initialize(sessionContext, null)
}
