package app.session5

import java.io.File

/** Icons are PNG images. */
internal object IconContentTypeResolver : (File) -> String {
    override fun invoke(file: File): String = "image/png"
}

/** Accepts the files whose name starts with "icon". */
internal object IconFileFilter : (File) -> Boolean {
    override fun invoke(file: File): Boolean = file.name.startsWith("icon")
}
