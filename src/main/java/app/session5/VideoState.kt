package app.session5

/** The current session's video: whether it is usable and, when not, why encoding failed. */
class VideoState {
    @Volatile
    var isValid = true

    @Volatile
    var errorMessage: String? = null
}
