package app.occlusion

/** Asks the Flutter side of [plugin] for the rects to occlude. */
class OcclusionRequester(@JvmField val plugin: Any?)
