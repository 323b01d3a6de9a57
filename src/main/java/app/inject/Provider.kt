package app.inject

/** Supplies a value on demand. */
interface Provider {
    fun get(): Any?
}
