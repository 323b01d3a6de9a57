package app.session5

/** A start skipped because the app went to the background: the pending session's recording so far is kept. */
internal object TrimmedVideoSaver {
    suspend fun doTrim(sessionContext: SessionContext, manager: SessionManager) {
        RecordingServiceHolder.getInstance().clearActiveFlag(sessionContext.localSessionId)
    }
}
