/*
 * Holds whether a filter passed, the reasons it failed, and optional debug data.
 */
package app.session5

data class FilterResult(
    val passed: Boolean,
    val failureReasons: List<String>,
    val debugMetadata: Map<String, Any> = emptyMap()
)
