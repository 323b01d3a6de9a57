/*
 * Records one screen-tagging decision: screen, tagger, activity, timing, and manual/fragment
 * flags.
 */
package app.session5

data class ScreenTagDecision(
    val screenName: String,
    val tagger: String?,
    val activityId: Int,
    val epoch: Long,
    val isManual: Boolean,
    val isFragment: Boolean,
    val sessionRelativeTimeUs: Long,
)
