/*
 * Groups the four JSON arrays that make up one serialized timeline.
 */
package app.session5

import org.json.JSONArray

internal data class SerializedTimelinePayload(
    val events: JSONArray,
    val screenTimeline: JSONArray,
    val anrs: JSONArray,
    val caughtExceptions: JSONArray,
)
