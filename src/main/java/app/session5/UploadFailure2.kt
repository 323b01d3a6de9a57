/*
 * An upload failure with its error message and whether the data and the video were each uploaded.
 */
package app.session5

data class UploadFailure2(
    val errorMessage: String,
    val dataUploaded: Boolean,
    val videoUploaded: Boolean,
) : SessionStatus() {

    override fun toString() =
        "Failure(errorMessage=$errorMessage, dataUploaded=$dataUploaded, videoUploaded=$videoUploaded)"
}
