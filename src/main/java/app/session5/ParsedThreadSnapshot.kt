/*
 * Pairs a JSON array of threads with a top-of-stack string; its toString uses the label
 * JsonParsedThread.
 */
package app.session5

import org.json.JSONArray

data class ParsedThreadSnapshot(
    val threads: JSONArray,
    val topOfStack: String
) {
    override fun toString(): String = "JsonParsedThread(threads=$threads, topOfStack=$topOfStack)"
}
