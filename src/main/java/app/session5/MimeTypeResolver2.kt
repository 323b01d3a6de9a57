package app.session5

import java.io.File

/**
 * Maps a file to application/zip when its extension is zip in any letter case, and to text/plain
 * otherwise.
 */
internal object MimeTypeResolver2 : (File) -> String {
    override fun invoke(file: File): String {
        return if (file.extension.equals("zip", true)) {
            "application/zip"
        } else {
            "text/plain"
        }
    }
}
