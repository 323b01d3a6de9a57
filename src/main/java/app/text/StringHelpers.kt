package app.text

/** Screen-name helpers for occlusion lookup. */
object StringHelpers {
    /** The key an occlusion is stored under for [name]; no alias table is kept, so the name itself. */
    @JvmStatic
    fun lookupAlias(name: String): String? = name
}
