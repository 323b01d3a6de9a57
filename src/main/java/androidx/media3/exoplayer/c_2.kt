package androidx.media3.exoplayer

/** The player whose monitor the release task waits on. */
open class c_2
