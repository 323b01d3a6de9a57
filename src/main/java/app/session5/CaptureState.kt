package app.session5

/** Where a captured frame stands on its way to the encoder. */
enum class CaptureState {
    CAPTURED,
    READY_FOR_OCCLUSION,
    READY_FOR_ENCODING
}
