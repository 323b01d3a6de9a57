/*
 * Groups four lists: events, screen timeline, anrs and caught exceptions.
 */
package app.session5

internal data class TimelinePayloadModel(
    val events: List<*>,
    val screenTimeline: List<*>,
    val anrs: List<*>,
    val caughtExceptions: List<*>
)
