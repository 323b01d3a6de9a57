package logging

import com.uxcam.screenaction.log.LogMessage

/** One log text chosen by kind, built from a subject and a detail only when the line is written. */
class TaggedLogMessage(val subject: Any?, val kind: Int, val detail: Any?) : LogMessage {
    override fun build(): String = when (kind) {
        15 -> "[UPLOAD-FLOW] Session $subject was cancelled, deleting its files: $detail"
        16 -> "[CRASH-RECOVERY] Attached recovered video for $subject: $detail"
        17 -> "[CRASH-RECOVERY] Video folder $detail does not belong to $subject, skipping"
        19 -> "[CRASH-RECOVERY] Encrypted leftover video $subject into $detail"
        20 -> "[CRASH-RECOVERY] Failed to encrypt leftover video $detail: $subject"
        21 -> "[CRASH-RECOVERY] Failed to finish encoding for session $detail: $subject"
        else -> "$subject $detail"
    }
}
