package app.session5

/**
 * A state of the session lifecycle; states that belong to a session name its local id.
 */
abstract class SessionKey {
    open fun sessionId(): String? = null

    /** The settings the state's session runs with; states without a session have none. */
    open fun config(): Any? = null
}

/** The lifecycle state type, by the name the snapshots use. */
typealias LifecycleState = SessionKey
