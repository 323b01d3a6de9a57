package androidx.datastore.core

/** The not-yet-read state. */
class t1_2 private constructor() : q1_2<Any?>(-1) {
    companion object {
        @JvmField
        val b = t1_2()
    }
}
