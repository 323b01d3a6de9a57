/*
 * Status for a verified session that received no upload tokens, with a default reason.
 */
package app.session5

data class NoTokensAvailable(
    val sessionId: String,
    val reason: String = "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)"
) : SessionStatus()
