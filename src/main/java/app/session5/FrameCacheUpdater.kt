package app.session5

/** Before the verified session's activity phase: the container's current session id becomes this session's. */
internal class FrameCacheUpdater(private val sessionContext: SessionContext, private val manager: SessionManager) {
    fun update() {
        ServiceContainer.getInstance().sessionId = sessionContext.localSessionId
    }
}
