/*
 * The outcome of a file upload: a success flag and an optional error message.
 */
package app.session5

internal data class FileUploadResult(
    val success: Boolean,
    val errorMessage: String?
)
