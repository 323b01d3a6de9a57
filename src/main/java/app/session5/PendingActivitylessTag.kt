/*
 * Immutable value holding a tag's mode, source, names, epoch and timestamps; equality compares all
 * seven fields.
 */
package app.session5

data class PendingActivitylessTag(
    val mode: ScreenChangeSource,
    val source: TagSource,
    val providedName: String?,
    val tagger: String?,
    val epoch: Long,
    val timestampMs: Long,
    val sessionRelativeTimeUs: Long
)
