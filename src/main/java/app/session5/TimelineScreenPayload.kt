/*
 * Holds one screen's timeline data: activity name, timings in seconds, occlusion and gestures.
 */
package app.session5

internal data class TimelineScreenPayload(
    val activityName: String,
    val contextId: Long?,
    val tagger: String?,
    val appearedTimeSeconds: Float,
    val viewedTimeSeconds: Float,
    val occlusion: OcclusionDescriptor?,
    val gestures: List<Any>
)
