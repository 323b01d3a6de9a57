package app.session5

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Reports a session found cancelled on disk to the backend's cancel URL, then runs one of two follow-ups. */
object SessionStateReporter {
    @JvmStatic
    fun report(context: Context, reasonCode: Int, sessionId: String, onSuccess: () -> Unit, onFailure: () -> Unit) {
        val reason = CancelReason.values().firstOrNull { it.code == reasonCode } ?: CancelReason.API_CALL
        CoroutineScope(Dispatchers.IO).launch {
            if (SessionCanceller(context).cancelSession(sessionId, reason).isSuccess) onSuccess() else onFailure()
        }
    }
}
