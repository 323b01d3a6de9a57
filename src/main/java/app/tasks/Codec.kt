package app.tasks

/** Names of media track types, as the codec adapter roles log them (media3 Util role). */
object Codec {
    @JvmField
    val name: String = "ExoPlayer"

    @JvmStatic
    fun trackTypeName(trackType: Int): String = when (trackType) {
        -2 -> "none"
        -1 -> "unknown"
        0 -> "default"
        1 -> "audio"
        2 -> "video"
        3 -> "text"
        4 -> "image"
        5 -> "metadata"
        6 -> "camera motion"
        else -> if (trackType >= 10000) "custom ($trackType)" else "?"
    }
}
