package app.session5

import org.json.JSONObject

/** A logged event: its name, time, properties and the screen it happened on. */
data class EventLogged(val name: String, val timestamp: Long, val properties: Map<String, Any?>?, val screen: String?) : Analytics()

/** An ANR recorded during the session, with its data. */
data class AnrRecorded(val timestamp: Long, val data: JSONObject) : Analytics()

/** A caught exception recorded during the session, with its data. */
data class CaughtExceptionRecorded(val timestamp: Long, val data: JSONObject) : Analytics()
