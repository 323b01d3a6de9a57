package keys

/**
 * Remembers the last [capacity] keys derived from a region and a key hash.
 */
class KeyCache(private val capacity: Int) {
    private val derived = object : LinkedHashMap<String, String>(capacity, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > capacity
    }

    /**
     * The key the backend of [region] knows for [hash]: "<region>-<hash>".
     */
    @Synchronized
    fun derive(region: String, hash: String): String =
        derived.getOrPut("$region:$hash") { "$region-$hash" }
}
