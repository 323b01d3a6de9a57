package app.session5

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody

internal object NProvider : () -> Any {

    /**
     * Each call builds a new AppKeyHasher with its own HttpUploader.
     */
    override operator fun invoke(): Any = AppKeyHasher(HttpUploader())

    /**
     * Posts a cancel request to the session's cancel URL; a 4xx answer is not worth retrying.
     */
    suspend fun cancelSession(url: String, body: RequestBody) = withContext(Dispatchers.IO) {
        HttpUploader().client.newCall(Request.Builder().url(url).post(body).build()).execute().use {
            if (it.code in 400..499) throw NonRetryableException("Cancel refused: HTTP ${it.code}")
            if (!it.isSuccessful) throw Exception("Cancel failed: HTTP ${it.code}")
        }
    }
}
