package xe

import app.util.MediaWrapper

/** An encoded value that writes itself to an encoder ([k]), with or without its tag. */
abstract class u_2 : g_2 {
    override fun b(): u_2 = this

    abstract fun k(out: MediaWrapper, withTag: Boolean)
}
