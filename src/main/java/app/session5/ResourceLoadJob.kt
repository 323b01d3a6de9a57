/*
 * Cancels the session for a path through SessionCanceller, using the CancelReason whose code
 * matches typeCode, and reports the outcome through the onSuccess or onError callback.
 */
package app.session5

import android.content.Context

internal class ResourceLoadJob(
    private val context: Context,
    private val typeCode: Int,
    private val path: String,
    private val onSuccess: () -> Unit,
    private val onError: (Exception) -> Unit,
) {
    suspend fun run() {
        try {
            val canceller = SessionCanceller(context = context)
            // An unmatched typeCode falls back to API_CALL instead of failing the job.
            val type = CancelReason.values().firstOrNull { it.code == typeCode } ?: CancelReason.API_CALL
            val result = canceller.cancelSession(path, type)
            // A failure that is not an Exception is wrapped in a new Exception carrying its
            // message, or a fixed text when there is no message.
            result.fold(
                onSuccess = { onSuccess() },
                onFailure = { thrown -> onError(thrown as? Exception ?: Exception(thrown?.message ?: "Unknown cancel failure")) }
            )
        } catch (e: Exception) {
            // Any exception from the try block goes here, including one thrown by a callback
            // inside fold.
            onError(e)
        }
    }
}
