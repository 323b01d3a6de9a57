/*
 * Suspending job that passes its stored delay to the target's feed.
 */
package app.session5

internal class DelayedCallJob(
    private val target: FrameFeeder,
    private val delayMs: Long
) {
    suspend fun run() {
        target.feed(delayMs)
    }
}
