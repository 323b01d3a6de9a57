package app.session5

/** The reply to a successful upload: status code, headers and the ETag the server gave. */
class SessionStartEvent(
    @JvmField val responseCode: Int,
    @JvmField val headers: Map<String, String?>,
    @JvmField val etag: String?
) : AbstractBoxContainer()
