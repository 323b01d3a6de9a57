package app.session5

/**
 * Describes a failed request; responseCode is nullable, and the extras default to null or empty.
 */
data class UploadFailure(
    val responseCode: Int?,
    val errorMessage: String,
    val failureKind: ErrorCategory,
    val isRetryable: Boolean,
    val exception: Throwable? = null,
    val responseBody: String? = null,
    val responseHeaders: Map<String, String?> = emptyMap(),
    val requestUrl: String? = null
) : AbstractBoxContainer()
