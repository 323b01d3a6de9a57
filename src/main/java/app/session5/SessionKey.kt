package app.session5

/**
 * A state of the session lifecycle; states that belong to a session name its local id.
 */
abstract class SessionKey {
    open fun sessionId(): String? = null
}
