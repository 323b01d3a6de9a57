package chain

/** An ordered chain of the container's handlers (queue, file handler, holders); each link is kept in order. */
class HandlerChain(vararg links: Any?) {
    val links: List<Any?> = links.toList()

    companion object {
        /** The tag a gesture config carries when none is given. */
        @JvmField
        val defaultTag: String? = null
    }
}
