/*
 * Describes a file upload with ordered form fields; the file part's field name defaults to "file".
 */
package app.session5

import java.io.File

internal data class UploadRequest(
    val url: String,
    val file: File,
    val contentType: String,
    val formFields: LinkedHashMap<String, String>,
    val fileFieldName: String = "file",
    val expectedSuccessCode: Int?
)
