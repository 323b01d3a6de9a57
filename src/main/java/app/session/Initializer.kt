package app.session

import app.session5.ScreenTagDecision

/** Screen names per activity identity hash and the last recorded screen decision (kind 10). */
class Initializer(val kind: Int) {
    @Volatile
    var lastDecision: ScreenTagDecision? = null
    /** Manual or fragment names set for an activity; they win over automatic names. */
    val activityNames = LinkedHashMap<Int, String>()
    /** Last name recorded per activity. */
    val resolvedNames = HashMap<Int, String>()
    val fallbackNames = HashMap<Int, String>()
    val fragmentActivities = HashSet<Int>()
    val identityHashes: HashSet<Int> get() = fragmentActivities

    fun setTimelineSnapshot(decision: ScreenTagDecision) {
        lastDecision = decision
        resolvedNames[decision.activityId] = decision.screenName
    }
}
