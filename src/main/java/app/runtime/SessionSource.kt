package app.runtime

/** A source that can be reset to its start state. */
interface SessionSource {
    fun reset()
}
