package app.session5

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Turns the reply to an S3 form upload into a SessionStartEvent (the expected status code, or any
 * 2xx when none is set) or an UploadFailure.
 */
internal class UploadResponseCallback(
    private val resultCallback: ResultCallback2,
    private val url: String,
    private val request: UploadRequest,
    private val httpUploader: HttpUploader
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        resultCallback.onSessionStopped(
            UploadFailure(null, e.message ?: "Network error", ErrorCategory.CLIENT, true, e, null, emptyMap(), url)
        )
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val code = it.code
            val expected = request.expectedSuccessCode
            val headers = it.headers.toMap()
            if (if (expected != null) code == expected else it.isSuccessful) {
                resultCallback.onSessionStarted(SessionStartEvent(code, headers, it.header("ETag")))
            } else {
                val kind = if (code >= 500) ErrorCategory.SERVER else ErrorCategory.CLIENT
                resultCallback.onSessionStopped(
                    UploadFailure(code, it.message.ifEmpty { "HTTP $code" }, kind, code >= 500 || code == 429,
                        null, it.body?.string(), headers, url)
                )
            }
        }
    }
}
