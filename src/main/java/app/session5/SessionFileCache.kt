package app.session5

import storage.SessionStore

/**
 * The upload queue over the record store: a session with data or video waiting is marked READY
 * and the holder's callback is run to send the ready sessions.
 */
class SessionFileCache(@JvmField val store: SessionStore, private val onQueued: Runnable?) {
    val sessionStore: SessionStore get() = store

    fun enqueue(record: SessionRecord) {
        if (!record.complete && !record.failed) return
        val state = record.state
        if (state == UploadStatus.COMPLETED || state == UploadStatus.IN_PROGRESS || state == UploadStatus.SCHEDULED) return
        store.setSessionMetadata(record.sessionId, UploadStatus.READY)
        onQueued?.run()
    }

    /** A recovered session goes back on the upload queue. */
    fun cleanup(session: SessionRecord) = enqueue(session)
}

typealias SessionCleaner = SessionFileCache
typealias StoragePolicyManager = SessionFileCache
