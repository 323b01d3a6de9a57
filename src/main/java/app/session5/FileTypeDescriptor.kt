/*
 * Bundles per-file-type upload settings: folder, MIME resolver, file filter and form-key appender.
 */
package app.session5

import java.io.File

internal data class FileTypeDescriptor(
    val fileType: FileType,
    val folder: String,
    val mimeTypeResolver: (File) -> String,
    val fileFilter: (File) -> Boolean,
    val formKeyAppender: FormFileKeyAppender,
)
