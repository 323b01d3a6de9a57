package app.session5

/** Something that reports a time or size reading as a long. */
interface TimeSource {
    fun time(): Long
}
