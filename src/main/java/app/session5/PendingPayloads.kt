package app.session5

import android.content.Context
import org.json.JSONObject

/**
 * Storage for pending verification payloads.
 */
internal class PendingPayloads(context: Context) {
    internal val storage = KeyValueCache(context)

    companion object {
        /**
         * Parses a stored entry; returns null when the payload is missing,
         * created_at is absent or zero, or the text is not valid JSON.
         */
        fun parsePayload(raw: String): CachedVerificationEntry? {
            // Invalid JSON becomes null via runCatching; the inner returns leave parsePayload
            // directly.
            return runCatching {
                val wrapper = JSONObject(raw)
                val payload = wrapper.optJSONObject("payload") ?: return null
                val createdAt = wrapper.optLong("created_at", 0)
                // Zero is also optLong's default, so an absent and an explicit zero created_at are
                // both rejected.
                if (createdAt == 0L) {
                    return null
                }
                CachedVerificationEntry(payload, createdAt)
            }.getOrNull()
        }
    }
}
