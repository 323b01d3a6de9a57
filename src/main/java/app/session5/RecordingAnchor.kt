package app.session5

/** The clock values a recording start is anchored to, taken for one session. */
data class RecordingAnchor(val sessionId: String, val anchorNs: Long, val anchorRealtimeMs: Long)
