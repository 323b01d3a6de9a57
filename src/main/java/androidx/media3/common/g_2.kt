package androidx.media3.common

import java.util.UUID

/** media3 constants: [a] the nil UUID (no DRM scheme). */
object g_2 {
    @JvmField
    val a: UUID = UUID(0L, 0L)
}
