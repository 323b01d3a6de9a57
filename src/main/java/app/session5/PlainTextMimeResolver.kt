/*
 * Reports "text/plain" for any file, without reading its name or contents.
 */
package app.session5

import java.io.File

object PlainTextMimeResolver : (File) -> String {
    override fun invoke(file: File): String {
        return "text/plain"
    }
}
