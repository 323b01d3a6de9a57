package app.session5

/**
 * The backend sessions still to be cancelled and the offline-session count, kept in [storage].
 */
class CancelMappingStore(val storage: KeyValueCache) {
    /** An offline session is done with: the offline-session count goes down by one (not below 0). */
    fun decrementOfflineCount() {
        val prefs = storage.prefs ?: return
        synchronized(this) {
            val current = prefs.getInt("current_offline_session_count", 0)
            prefs.edit().putInt("current_offline_session_count", (current - 1).coerceAtLeast(0)).apply()
        }
    }
}
