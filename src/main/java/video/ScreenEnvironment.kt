package video

import java.io.File

/**
 * The video encryption as the upload recovery names it: [prepare] runs [ie.a_2]'s encryption of the
 * video into video.zip beside it; [inputFile] is its encrypted intermediate file.
 */
class ScreenEnvironment(video: File) {
    private val encryption = ie.a_2(video)

    val inputFile: File get() = encryption.c as File

    fun prepare() = encryption.s()
}
