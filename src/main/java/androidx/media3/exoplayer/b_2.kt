package androidx.media3.exoplayer

/** A player event delivered to the listener set. */
open class b_2
