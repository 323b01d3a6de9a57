/*
 * Wraps one session id as an AppComponents value, compared by sessionId.
 */
package app.session5

internal data class AlreadyInProgress(
    internal val sessionId: String
) : AppComponents()
