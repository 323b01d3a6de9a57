package androidx.appcompat.widget

/** A popup helper of an action menu view. */
open class o_2
