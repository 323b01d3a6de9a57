package app.session5

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tracks cancellation lifecycle events.
 *
 * Each event is emitted to a shared flow and then logged as an analytics event.
 * Analytics errors are ignored so they never interrupt the cancel flow.
 *
 * @param analytics EventBuilder used for logging
 */
internal class SessionCancelTracker(
    private val analytics: TelemetryEvent
) {
    /**
     * No replay and no buffer: emit suspends until current subscribers take the event. With no
     * subscribers, the event is dropped.
     */
    private val _events = MutableSharedFlow<SessionCancelEvent>()

    /** Read-only view of the cancellation event stream. */
    val events: SharedFlow<SessionCancelEvent> = _events.asSharedFlow()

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
            // A fresh event each time, so no name or field of an earlier event is carried over.
            val builder = TelemetryEvent(analytics.kind)
            // The when is a statement with no else. Event types not listed are emitted to the flow
            // but send no analytics.
            when (event) {
                is RequestedEvent -> {
                    builder.message = builder.message.replace("#event#", "session_cancel_requested")
                    builder.addField("local_session_id", event.localSessionId)
                    builder.addField("cancel_reason", event.reason.name)
                    builder.addField("cancel_reason_code", event.reason.code)
                    builder.addField("trigger", event.trigger::class.java.simpleName)
                    builder.addField("timestamp", event.timestamp.toString())
                    builder.send(1)
                }
                is SessionCancelSucceeded -> {
                    builder.message = builder.message.replace("#event#", "session_cancel_succeeded")
                    builder.addField("local_session_id", event.localSessionId)
                    builder.addField("cancel_reason", event.reason.name)
                    builder.addField("cancel_reason_code", event.reason.code)
                    builder.addField("duration_ms", event.durationMs.toString())
                    builder.addField("timestamp", event.endTime.toString())
                    // Optional ids, reasons and messages are added only when non-null, so those
                    // keys may be absent.
                    event.backendSessionId?.let { builder.addField("backend_session_id", it) }
                    builder.send(1)
                }
                is SessionCancelFailed -> {
                    builder.message = builder.message.replace("#event#", "session_cancel_failed")
                    event.localSessionId?.let { builder.addField("local_session_id", it) }
                    event.backendSessionId?.let { builder.addField("backend_session_id", it) }
                    event.reason?.let {
                        builder.addField("cancel_reason", it.name)
                        builder.addField("cancel_reason_code", it.code)
                    }
                    event.errorMessage?.let { builder.addField("error", it) }
                    // The retry count is always reported as 0.
                    builder.addField("retry_count", 0)
                    builder.addField("retryable", event.retryable.toString())
                    builder.addField("timestamp", event.timestamp.toString())
                    // Send levels differ by event: failed uses 2, already-in-progress 4, all
                    // others 1.
                    builder.send(2)
                }
                is SkippedResult -> {
                    builder.message = builder.message.replace("#event#", "session_cancel_skipped")
                    builder.addField("skip_reason", event.reason)
                    builder.addField("timestamp", event.timestamp.toString())
                    event.message?.let { builder.addField("message", it) }
                    builder.send(1)
                }
                is SessionAlreadyInProgress -> {
                    builder.message = builder.message.replace("#event#", "session_cancel_already_in_progress")
                    builder.addField("local_session_id", event.localSessionId)
                    builder.addField("timestamp", event.timestamp.toString())
                    builder.send(4)
                }
            }
        } catch (e: Exception) {
            // Analytics failure must not crash the cancel flow
        }
    }

}
