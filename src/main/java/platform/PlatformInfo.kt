package platform

/** The app's UI framework as a cross-platform wrapper reports it ("flutter", ...); null for native. */
object PlatformInfo {
    @JvmStatic
    @Volatile
    var framework: String? = null
}
