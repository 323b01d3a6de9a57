package app.support

import app.lifecycle.AdapterFactory
import app.media.AdapterConfig
import app.media.CodecAdapter

/** The synchronous codec adapter factory (no extra threads). */
class FallbackFactory(@JvmField val kind: Int) : AdapterFactory {
    override fun createAdapter(configuration: AdapterConfig): CodecAdapter = CodecAdapter(configuration, emptyList())
}
