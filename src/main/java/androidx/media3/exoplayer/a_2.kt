package androidx.media3.exoplayer

/** Renderer capability flags (media3 RendererCapabilities.create role): the supports packed into one int. */
object a_2 {
    @JvmStatic
    fun f(formatSupport: Int, adaptiveSupport: Int, tunnelingSupport: Int, hardwareAcceleration: Int): Int =
        formatSupport or adaptiveSupport or tunnelingSupport or hardwareAcceleration
}
