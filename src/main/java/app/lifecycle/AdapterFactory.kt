package app.lifecycle

import app.media.AdapterConfig
import app.media.CodecAdapter

/** Creates codec adapters (media3 MediaCodecAdapter.Factory role). */
interface AdapterFactory {
    fun createAdapter(configuration: AdapterConfig): CodecAdapter
}
