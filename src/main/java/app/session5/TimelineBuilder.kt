/*
 * Turns a screen transition into an occlusion context by finding it in the timeline's sorted
 * sessions and taking the entry just before it as the previous screen.
 */
package app.session5

internal class TimelineBuilder(
    internal val timeline: SessionStore2
) {

    fun buildTimelineEntry(transition: ScreenTransition): ResolvedOcclusionContext {
        val allSessions = timeline.sortedSessions()

        // Binary search for the current transition, ordered by time and then by context id
        var low = 0
        var high = allSessions.size - 1
        // Stays -1 when no entry matches both time and context id, which leaves the previous
        // screen null; the search works only if sortedSessions orders entries by rawSessionTimeUs
        // and then contextId.
        var index = -1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val candidate = allSessions[mid]
            val comparison = if (candidate.rawSessionTimeUs != transition.rawSessionTimeUs) {
                candidate.rawSessionTimeUs.compareTo(transition.rawSessionTimeUs)
            } else {
                candidate.contextId.compareTo(transition.contextId)
            }
            if (comparison == 0) {
                index = mid
                break
            }
            if (comparison < 0) {
                low = mid + 1
            } else {
                high = mid - 1
            }
        }

        // A match at index 0 also has no predecessor, so the first transition reports no previous
        // screen.
        val prevTransition = if (index > 0) allSessions[index - 1] else null

        val resolvedScreenName = transition.screenName
        val resolvedFrom = prevTransition?.screenName

        // A previous screen with the same name as the current one becomes null, so a repeated
        // screen reports no origin.
        val sanitized = resolvedFrom?.takeIf { it != resolvedScreenName }
        // Aliases keep only non-blank strings; if none remain, the screen name is the only alias.
        return ResolvedOcclusionContext(
            contextId = transition.contextId,
            currentScreenName = resolvedScreenName,
            previousScreenName = sanitized,
            descriptor = transition.occlusion,
            aliases = transition.occlusionAliases.filterIsInstance<String>().filter { it.isNotBlank() }
                .ifEmpty { listOf(transition.screenName) } // Fallback to the screen name
        )
    }
}
