package androidx.media3.exoplayer

import android.view.Surface

/** A video surface listener of the spherical view: [a] is the player that takes the new surface. */
class d0_2(@JvmField val a: SurfaceTarget) {
    fun interface SurfaceTarget {
        fun L(surface: Surface?)
    }
}
