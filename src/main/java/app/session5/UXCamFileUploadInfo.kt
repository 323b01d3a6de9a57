package app.session5

/**
 * Extension, optional response JSON key and content type for one kind of uploaded file.
 */
data class UXCamFileUploadInfo(
    val extension: String,
    val responseJsonKey: String?,
    val contentType: String,
)
