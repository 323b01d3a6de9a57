/*
 * Builds a new SessionStopper on each call from the manager's application, stateGuard and
 * lifecycleManager. It throws IllegalArgumentException when the application is null.
 */
package app.session5

import android.app.Application

/**
 * Factory for creating SessionStopper instances from the session manager's dependencies.
 */
internal class SessionStopGatewayFactory(
    private val manager: SessionManager
) : () -> SessionStopper {

    override fun invoke(): SessionStopper {
        val app: Application = manager.application ?: throw IllegalArgumentException("SessionStopGateway requires non-null context")
        val lifecycleState = manager.lifecycleManager
        val guard = manager.stateGuard
        return SessionStopper(app, guard, lifecycleState)
    }
}
