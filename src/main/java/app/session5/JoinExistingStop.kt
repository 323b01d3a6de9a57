/*
 * Identifies a stop by local session id plus an optional backend id.
 */
package app.session5

internal data class JoinExistingStop(
    override val localSessionId: String,
    override val backendSessionId: String?,
) : SessionIdentifier()
