/*
 * Enqueues the session on the manager's state holder, after casting it to SessionManager3.
 */
package app.session5

private suspend fun startSessionCoroutine(
    manager: SessionManager,
    session: SessionContext
) {
    val stateHolder = SessionManager.getStateHolder(manager) as SessionManager3
    stateHolder.enqueueSession(session)
}
