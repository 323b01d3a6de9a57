/*
 * Records upload success, an optional error message, and whether data and video were uploaded.
 */
package app.session5

data class ArtifactUploadResult(
    val success: Boolean,
    val errorMessage: String?,
    val dataUploaded: Boolean,
    val videoUploaded: Boolean,
)
