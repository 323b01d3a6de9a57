package app.session3

/** Supplies a value on demand. */
fun interface ValueProvider {
    fun get(): Any?
}
