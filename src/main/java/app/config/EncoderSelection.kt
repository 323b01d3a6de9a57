package app.config

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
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
            if (info.isEncoder && info.supportedTypes.any { it.equals("video/avc", ignoreCase = true) } &&
                isHardwareSurfaceEncoder(info)) {
                return VideoDecoderType.MEDIACODEC_SURFACE
            }
        }
        return VideoDecoderType.JCODEC
    }

    private fun isHardwareSurfaceEncoder(info: MediaCodecInfo): Boolean {
        val type = info.supportedTypes.first { it.equals("video/avc", ignoreCase = true) }
        val surface = try {
            info.getCapabilitiesForType(type).colorFormats
                .contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        } catch (e: Exception) {
            false
        }
        val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            !info.isSoftwareOnly
        } else {
            !info.name.startsWith("OMX.google.", ignoreCase = true) &&
                !info.name.startsWith("c2.android.", ignoreCase = true)
        }
        return surface && hardware
    }
}
