package app.session5

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Tracks cancellation lifecycle events.
 *
 * Each event is emitted to a shared flow and then logged as an analytics event.
 * Analytics errors are ignored so they never interrupt the cancel flow.
 *
 * @param analytics EventBuilder used for logging
 */
internal class SessionCancelTracker(
    private val analytics: EventBuilder
) {
    /**
     * No replay and no buffer: emit suspends until current subscribers take the event. With no
     * subscribers, the event is dropped.
     */
    private val _events = MutableSharedFlow<SessionCancelEvent>()

    /**
     * Emit a session cancellation event to the event stream and to analytics.
     *
     * @param event The session cancel event to emit
     */
    suspend fun trackCancelEvent(event: SessionCancelEvent) {
        // Emit to flow before analytics
        _events.emit(event)
        // Emission happens first, so subscribers get the event even if analytics throws below.
        try {
            val builder = analytics
            // The when is a statement with no else. Event types not listed are emitted to the flow
            // but send no analytics.
            when (event) {
                is SessionCancelRequested -> {
                    builder.eventName = builder.eventName.replace("#event#", "session_cancel_requested")
                    builder.addData("local_session_id", event.localSessionId)
                    builder.addData("cancel_reason", event.reason.name)
                    builder.addData("cancel_reason_code", event.reason.code)
                    builder.addData("trigger", event.trigger::class.java.simpleName)
                    builder.addData("timestamp", event.timestamp.toString())
                    builder.send(1)
                }
                is SessionCancelSucceeded -> {
                    builder.eventName = builder.eventName.replace("#event#", "session_cancel_succeeded")
                    builder.addData("local_session_id", event.localSessionId)
                    builder.addData("cancel_reason", event.reason.name)
                    builder.addData("cancel_reason_code", event.reason.code)
                    builder.addData("duration_ms", event.durationMs.toString())
                    builder.addData("timestamp", event.endTime.toString())
                    // Optional ids, reasons and messages are added only when non-null, so those
                    // keys may be absent.
                    event.backendSessionId?.let { builder.addData("backend_session_id", it) }
                    builder.send(1)
                }
                is SessionCancelFailed -> {
                    builder.eventName = builder.eventName.replace("#event#", "session_cancel_failed")
                    event.localSessionId?.let { builder.addData("local_session_id", it) }
                    event.backendSessionId?.let { builder.addData("backend_session_id", it) }
                    event.reason?.let {
                        builder.addData("cancel_reason", it.name)
                        builder.addData("cancel_reason_code", it.code)
                    }
                    event.errorMessage?.let { builder.addData("error", it) }
                    // The retry count is always reported as 0.
                    builder.addData("retry_count", 0)
                    builder.addData("retryable", event.retryable.toString())
                    builder.addData("timestamp", event.timestamp.toString())
                    // Send levels differ by event: failed uses 2, already-in-progress 4, all
                    // others 1.
                    builder.send(2)
                }
                is SessionSkipped -> {
                    builder.eventName = builder.eventName.replace("#event#", "session_cancel_skipped")
                    builder.addData("skip_reason", event.reason)
                    builder.addData("timestamp", event.timestamp.toString())
                    event.message?.let { builder.addData("message", it) }
                    builder.send(1)
                }
                is SessionAlreadyInProgress -> {
                    builder.eventName = builder.eventName.replace("#event#", "session_cancel_already_in_progress")
                    builder.addData("local_session_id", event.localSessionId)
                    builder.addData("timestamp", event.timestamp.toString())
                    builder.send(4)
                }
            }
        } catch (e: Exception) {
            // Analytics failure must not crash the cancel flow
        }
    }

}
