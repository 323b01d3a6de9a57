package app.gallery

/**
 * Every field may be null, so callers check each one separately.
 */
data class VideoInfo(
    /**
     * Width of the video.
     */
    val width: Int?,
    /**
     * Height of the video.
     */
    val height: Int?,
    /**
     * Duration of the video.
     */
    val duration: Int?,
)
