/*
 * A SessionKey pairing a session with an InitPhase; config() returns the session's
 * verifiedSettings.
 */
package app.session5

internal data class InitializingState(
    internal val session: SessionContext,
    internal val phase: InitPhase
) : SessionKey() {
    override fun config(): Any? = session.verifiedSettings

    override fun toString(): String = "Initializing(session=${session.localSessionId}, phase=$phase)"
}
