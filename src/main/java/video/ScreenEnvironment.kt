package video

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Packs a session's video file into video.zip beside it; [inputFile] is the file it read. */
class ScreenEnvironment(val inputFile: File) {

    fun prepare() {
        ZipOutputStream(File(inputFile.parentFile, "video.zip").outputStream()).use { out ->
            out.putNextEntry(ZipEntry(inputFile.name))
            inputFile.inputStream().use { it.copyTo(out) }
            out.closeEntry()
        }
    }
}
