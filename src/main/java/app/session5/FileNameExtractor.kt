/*
 * Maps a file to its name with the extension removed by stripExtension.
 */
package app.session5

import util.FileUtils as Closer
import java.io.File

object FileNameExtractor : (File) -> String {
    override fun invoke(file: File): String {
        return Closer.stripExtension(file.name)
    }
}
