package app.session5

import java.io.File

/**
 * Upload rules for one file type: the JSON key locating its S3 settings, its content type and
 * extra form fields.
 */
internal data class FileTypeDescriptor(
    val fileType: FileType,
    val jsonKey: String,
    val contentTypeProvider: (File) -> String,
    val canHandle: (File) -> Boolean,
    val prepareFormFields: FormFileKeyAppender,
)
