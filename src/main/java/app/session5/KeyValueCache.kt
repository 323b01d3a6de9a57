package app.session5

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * String entries (verification payloads, cancel data) and the map of session id to upload state,
 * kept in one preferences file.
 */
class KeyValueCache(context: Context?) {
    val prefs: SharedPreferences? = context?.getSharedPreferences("session_key_value_cache", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs?.getString(key, null)

    fun putString(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    @Synchronized
    fun sessionMap(): MutableMap<String, Int> {
        val json = JSONObject(prefs?.getString("session_states", null) ?: "{}")
        val map = LinkedHashMap<String, Int>()
        json.keys().forEach { map[it] = json.getInt(it) }
        return map
    }

    @Synchronized
    fun saveSessionMap(map: Map<String, Int>) {
        prefs?.edit()?.putString("session_states", JSONObject(map).toString())?.apply()
    }

    @Synchronized
    fun setState(sessionId: String, state: Int) {
        saveSessionMap(sessionMap().also { it[sessionId] = state })
    }

    @Synchronized
    fun removeSession(sessionId: String) {
        saveSessionMap(sessionMap().also { it.remove(sessionId) })
    }

    /**
     * Queues a cancel of a backend session with its reason code: the upload pass reports each
     * entry of the session map to the backend (ModularFileUploader.resumeSessions).
     */
    fun enqueueCancel(backendSessionId: String, reason: Int) = setState(backendSessionId, reason)
}
