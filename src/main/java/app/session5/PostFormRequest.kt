/*
 * Posts a form-encoded payload to a URL and suspends until the upload finishes. The body is built
 * from the payload and the token code. The request is enqueued on the provider's HTTP client. The
 * callback wraps a result handler that holds the continuation, which resumes the coroutine when
 * the call completes.
 */
package app.session5

import callbacks.UploadResultHandler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import network.FormPostCallback
import okhttp3.Request
import okio.Buffer

private class PostFormRequest(
    private val uploader: SessionCanceller,
    private val payload: String,
    private val tokens: CancelReason,
    private val url: String,
) {

    suspend fun execute() = suspendCancellableCoroutine<Unit> { continuation ->
        try {
            val body = uploader.buildFormBody(payload, tokens.code)
            val http = uploader.httpClientProvider()
            val onComplete = UploadResultHandler(continuation, payload)
            val callRef = Ref.ObjectRef<Any?>()
            val callback = FormPostCallback(callRef, null, http, body, onComplete)
            val request = Request.Builder()
                .url(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method("POST", body)
                .build()
            // Writes the body into a local buffer before the call is enqueued
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            http.clientHolder.client.newCall(request).enqueue(callback)
        } catch (e: Exception) {
            // A failure before enqueueing resumes the caller with that exception, unless the
            // continuation is already cancelled or resumed.
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }
}
