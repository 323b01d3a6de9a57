package app.session5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The lifecycle state the observers read: the session lifecycle's [SessionKey]. */

/** The foreground event dispatched to the lifecycle. */
typealias SessionTimingMarker = AppMovedToForeground

/** Effect: a short break in the background is allowed (true) or over (false). */
data class ShortBreakUpdate(val allowed: Boolean)

/** Effect: stop the running session. */
data class SessionStopMarker(val skipUpload: Boolean)

/** Effect: the app came back within its short break; the session goes on. */
data class SessionTimingUpdate(val delay: Long, val backgroundDuration: Long)

/** The scope session stops run in; lifecycle callbacks do not cancel them. */
val sessionStopScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Who the restarted session belongs to; [EMPTY]: no identity carried over. */
data class SessionIdentity(val userId: String?) {
    companion object {
        @JvmField
        val EMPTY = SessionIdentity(null)
    }
}
