package callbacks

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/** Resumes a waiting form post: normally when [invoke] gets no error, with the error otherwise. */
class UploadResultHandler(
    private val continuation: CancellableContinuation<Unit>,
    payload: String
) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) {
        // A continuation already resumed or cancelled is left alone.
        if (!continuation.isActive) return
        if (error == null) continuation.resume(Unit) else continuation.resumeWithException(error)
    }
}
