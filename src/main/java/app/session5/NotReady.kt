/*
 * Session status saying the session is not ready yet, with a reason.
 */
package app.session5

data class NotReady(val reason: String) : SessionStatus()
