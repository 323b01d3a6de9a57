package androidx.media3.exoplayer

import java.io.File

/** A session folder's info: [b] its name (local id), [c] its metadata (backend id), [a] kind (2 = has metadata), [d] the folder. */
class m1_2(@JvmField val b: String?, @JvmField val c: String?, @JvmField val a: Int, @JvmField val d: File)
