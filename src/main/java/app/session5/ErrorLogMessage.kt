/*
 * Turns a numeric key and an exception into a log message string; each key from 0 to 27 selects
 * its own text, and any other key uses the final video-processing message.
 */
package app.session5

import com.uxcam.screenaction.log.LogMessage

class ErrorLogMessage(private val key: Int, private val throwable: Exception) : LogMessage {
    override fun build(): String {
        // Keys differ in how the exception appears: some prepend toString(), which gives the class
        // name plus message, and some insert the message, which renders as the text null when
        // absent.
        return when(key) {
            0 -> "Failed to stop muxer during close: ${throwable.message}"
            1 -> "Failed to release muxer: ${throwable.message}"
            2 -> "${throwable}[OFFLINE-PURGE] Failed to purge pending sessions"
            3 -> "${throwable}[BATCH-UPLOAD] Error during batch processing"
            4 -> "${throwable}[BATCH-UPLOAD] Batch re-verification failed"
            5 -> "${throwable}[BATCH-UPLOAD] Error applying re-verification results"
            6 -> "${throwable}[BATCH-UPLOAD] Failed to decrement offline session counter"
            7 -> "[RECORDING_SESSION_STOP] stopVideoCaptureAt failed: ${throwable.message}"
            8 -> "${throwable}Failed to check gesture detector readiness"
            9 -> "${throwable}Failed to obtain UXCamActivityData from repository"
            // Keys 10 to 14 and 18 fall back to toString(), so a null message never shows as null.
            10 -> "Video post-processing failed: ${throwable.message ?: throwable.toString()}"
            11 -> "Fallback encoder failed: ${throwable.message ?: throwable.toString()}"
            12 -> "Failed to notify upload orchestrator: ${throwable.message ?: throwable.toString()}"
            // Key 13 returns the message alone; with a null message, it falls back to
            // toString() instead.
            13 -> throwable.message ?: throwable.toString()
            14 -> "Failed to stop recording: ${throwable.message ?: throwable.toString()}"
            // Keys 15 and 16 append the message with no separator; a message EIO gives "...flush
            // channelEIO".
            15 -> "Failed to write MP4 header or flush channel${throwable.message}"
            16 -> "Failed to close file channel${throwable.message}"
            17 -> "Error checking gesture occlusion: ${throwable.message}"
            18 -> "Failed to register gesture: ${throwable.message ?: throwable.toString()}"
            19 -> "${throwable}[LEGACY] Failed to load legacy .usid sessions"
            20 -> "${throwable}[BATCH-UPLOAD] Failed to load pending sessions"
            // Keys 21, 22 and 27 and the else branch start with the raw message, so a null message
            // makes the text begin with null.
            21 -> "${throwable.message}Failed to recover orphan sessions"
            22 -> "${throwable.message}[STATE-MANAGER] Failed to save backend sessionId"
            23 -> "[STATE-MANAGER] Failed to reconcile backend session id: ${throwable.message}"
            24 -> "${throwable}Error clearing video recovery state"
            25 -> "${throwable}Error loading video recovery state"
            26 -> "${throwable}Error saving video recovery state"
            27 -> "${throwable.message}[UPLOAD-FLOW] Error handling data processing complete for session"
            else -> "${throwable.message}[UPLOAD-FLOW] Error handling video processing complete for session"
        }
    }
}
