package app.config

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import app.session5.VideoDecoderType

/**
 * The encoder backend choice. Kind 16 probes the device; kind 14 wraps such a [selector] together
 * with the [backend] it picked.
 */
class EncoderSelection(val kind: Int) {
    var selector: Any? = null
    var backend: Any? = null

    constructor(selector: EncoderSelection, kind: Int, backend: VideoDecoderType) : this(kind) {
        this.selector = selector
        this.backend = backend
    }

    /** A hardware AVC encoder taking surface input gets the surface backend; without one, JCODEC. */
    fun selectEncoderWithFallback(): VideoDecoderType {
        val codecs = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        } catch (e: Exception) {
            emptyArray<MediaCodecInfo>()
        }
        for (info in codecs) {
            if (info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) }) {
                return VideoDecoderType.MEDIACODEC_SURFACE
            }
        }
        return VideoDecoderType.JCODEC
    }
}
