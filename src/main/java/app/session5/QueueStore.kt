package app.session5

/**
 * The screen-tag bookkeeping behind UploadQueueState: the names queued for the session, the
 * fragment screens seen, and the nesting depth of fragment callbacks.
 */
internal class QueueStore {
    val preferred: MutableList<String> = ArrayList()
    val pending: MutableList<String> = ArrayList()
    val completed: MutableList<String> = ArrayList()
    val queued: MutableList<Any> = ArrayList()
    val tokens: MutableMap<Any, Any?> = LinkedHashMap()
    var defaultValue: Any? = null

    /** Registered names and their values, as SessionResetter reads them. */
    val tags: MutableList<Any> get() = queued
    val tagMap: MutableMap<Any, Any?> get() = tokens
    val firstTags: MutableList<Any> = ArrayList()
    val secondTags: MutableList<Any> = ArrayList()
    val thirdTags: MutableList<Any> = ArrayList()

    var busy = false
    var depth = 0
    var label: String? = null
    val retained: MutableSet<String> = LinkedHashSet()
    val events: MutableList<FragmentDataAssociate> = ArrayList()
    val completedSnapshot: MutableList<String> = ArrayList()
    val pendingSnapshot: MutableList<String> = ArrayList()
    val cache: MutableMap<String, String> = HashMap()
}
