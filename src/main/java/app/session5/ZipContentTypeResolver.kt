/*
 * Reports every file as application/zip, whatever its name or contents.
 */
package app.session5

import java.io.File

internal object ZipContentTypeResolver : (File) -> String {
    override fun invoke(file: File): String = "application/zip"
}
