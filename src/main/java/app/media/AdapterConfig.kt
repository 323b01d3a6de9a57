package app.media

/** What a codec adapter is created for: [format] is the track's media3 Format. */
class AdapterConfig(@JvmField val format: Any?)
