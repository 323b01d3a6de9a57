package app.session5

import java.io.File

/** Content type of a video file: a zipped video is sent as a zip, any other as MP4. */
internal object MimeTypeResolver : (File) -> String {
    override fun invoke(file: File): String =
        if (file.extension.equals("zip", true)) "application/zip" else "video/mp4"
}
