/*
 * Turns a timeline payload into JSON arrays for upload. Events, ANRs and caught exceptions are
 * parsed from strings, and each screen becomes an object with short keys, built by buildPageJson.
 * A screen object holds its gesture rows, its appeared and viewed times rounded by
 * roundToSixDecimals, the activity name, an optional context id and tagger, the fragment snapshot
 * found in the saver's upload queue state, and an optional occlusion description. If building one
 * screen throws, buildPayload writes a reduced object for it instead, so one bad screen does not
 * drop the others.
 */
package app.session5

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.session4.FragmentStateSaver
import com.uxcam.screenshot.occlusion.OcclusionType

class JsonPayloadBuilder(
    internal val sessionSource: FragmentStateSaver
) {
    constructor(dataModel: com.uxcam.datamodel.c_2, sessionSource: FragmentStateSaver) : this(sessionSource)

    /**
     * Without arguments, the saver comes from the App singleton's fragmentStateSaver().
     */
    constructor() : this(App.getInstance().fragmentStateSaver())

    /** The fragment-state saver; a paused activity's fragment snapshots are flushed there. */
    val pauseListener: FragmentStateSaver? get() = sessionSource

    /**
     * These short JSON keys and occlusion type names appear in every screen object, and the
     * fallback object in buildPayload uses the same keys.
     */
    companion object {
        private const val KEY_CORS = "cor"
        private const val KEY_A_TIME = "at"
        private const val KEY_V_TIME = "vt"
        private const val KEY_ACTIVITY_NAME = "an"
        private const val KEY_CONTEXT_ID = "cid"
        private const val KEY_TAGGER = "tb"
        private const val KEY_FRAGMENT_DATA = "fd"
        private const val KEY_OCCLUSION_TYPE = "ot"
        private const val KEY_OCCLUSION_PROPERTIES = "op"
        private const val KEY_BLUR_RADIUS = "br"
        private const val KEY_OVERLAY_COLOR = "oc"
        private const val TYPE_BLUR = "blur"
        private const val TYPE_OVERLAY = "overlay"
    }

    fun roundToSixDecimals(value: Float): Double {
        return String.format(Locale.ENGLISH, "%.6f", value.toString().toDouble()).toDouble()
    }

    @Throws(JSONException::class)
    internal fun buildPayload(payload: TimelinePayloadModel): SerializedTimelinePayload {
        // Each event must be a JSON object in string form: a non-string element fails the cast,
        // and malformed text throws JSONException out of this method.
        val eventObjects = payload.events.map { JSONObject(it as String) }
        val eventsArray = JSONArray(eventObjects)
        @Suppress("UNCHECKED_CAST")
        val screens = payload.screenTimeline as List<TimelineScreenPayload>
        val screensArray = JSONArray()

        val firstPage = screens.firstOrNull()
        screens.forEachIndexed { index, screen ->
            val isFirst = index == 0
            val isLast = index == screens.size - 1
            val adjustedVisible = if (isFirst) screen.viewedTimeSeconds - 0f else if (isLast) screen.viewedTimeSeconds + 0f else screen.viewedTimeSeconds

            // The appeared time is clamped at zero, so -0.5 is written as 0. The viewed time below
            // is clamped the same way.
            var adjustedVisibleTime = screen.appearedTimeSeconds - 0f
            if (adjustedVisibleTime < 0f) adjustedVisibleTime = 0f

            var visibilityTime = adjustedVisible
            if (visibilityTime < 0f) visibilityTime = 0f

            val referenceTime = 0f

            // Any exception from buildPageJson, including a failed cast, is caught for this screen
            // only. The fallback keeps the times, name, context id and tagger, but has no
            // gestures, an empty fragment object and no occlusion keys.
            val screenJson = try {
                buildPageJson(screen, adjustedVisibleTime, visibilityTime, referenceTime)
            } catch (e: Exception) {
                JSONObject().apply {
                    put(KEY_CORS, JSONArray())
                    put(KEY_A_TIME, roundToSixDecimals(adjustedVisibleTime))
                    put(KEY_V_TIME, roundToSixDecimals(visibilityTime))
                    put(KEY_ACTIVITY_NAME, screen.activityName)
                    // The context id is written, as a long, only when present.
                    screen.contextId?.let { put(KEY_CONTEXT_ID, it.toLong()) }
                    if (!screen.tagger.isNullOrEmpty()) put(KEY_TAGGER, screen.tagger)
                    put(KEY_FRAGMENT_DATA, JSONObject())
                }
            }
            screensArray.put(screenJson)
        }

        // ANRs and caught exceptions are parsed like events, but without the per-screen guard, so
        // one bad entry fails the whole build.
        val anrObjects = payload.anrs.map { JSONObject(it as String) }
        val anrsArray = JSONArray(anrObjects)

        val exceptionObjects = payload.caughtExceptions.map { JSONObject(it as String) }
        val exceptionsArray = JSONArray(exceptionObjects)
        return SerializedTimelinePayload(eventsArray, screensArray, anrsArray, exceptionsArray)
    }

    /**
     * The activity and visible times are written as given; only gesture and point times are
     * shifted by referenceTime.
     */
    @Throws(JSONException::class)
    internal fun buildPageJson(screen: TimelineScreenPayload, activityTime: Float, visibleTime: Float, referenceTime: Float): JSONObject {
        val json = JSONObject()
        val gesturesArray = JSONArray().also { arr ->
            @Suppress("UNCHECKED_CAST")
            (screen.gestures as List<GesturePayload>).forEach { gesture ->
                val gestureTimestamp = gesture.time - referenceTime
                // Gestures at or before the reference time are skipped, except type 10
                if (gestureTimestamp <= 0f && gesture.type != 10) return@forEach

                // Only a type-10 gesture can reach this point with a negative offset, and it is
                // written as 0: time 2 with reference 5 gives -3, which is stored as 0.
                var newGestureTimestamp = gestureTimestamp
                if (newGestureTimestamp < 0f) newGestureTimestamp = 0f

                // Each gesture is a positional array of x, y, target, type, flagged as 1 or 0,
                // offset time, point list, ignored as 1 or 0, and a properties object, so readers
                // depend on this order.
                val gestureJson = JSONArray()
                gestureJson.put(gesture.x)
                gestureJson.put(gesture.y)
                gestureJson.put(gesture.target)
                gestureJson.put(gesture.type)
                gestureJson.put(if (gesture.flagged) 1 else 0)
                gestureJson.put(roundToSixDecimals(newGestureTimestamp))

                val pointsJson = JSONArray()
                // Each point row holds pointerId, offset time, x and y; the offsets are rounded
                // but not clamped.
                gesture.points.forEach { point ->
                    pointsJson.put(JSONArray()
                        .put(point.pointerId)
                        .put(roundToSixDecimals(point.time - referenceTime))
                        .put(point.x)
                        .put(point.y))
                }
                gestureJson.put(pointsJson)

                gestureJson.put(if (gesture.ignored) 1 else 0)
                // Null or empty properties become an empty object.
                gestureJson.put(if (gesture.properties.isNullOrEmpty()) JSONObject() else JSONObject(gesture.properties))
                arr.put(gestureJson)
            }
        }

        json.put(KEY_CORS, gesturesArray)
        json.put(KEY_A_TIME, roundToSixDecimals(activityTime))
        json.put(KEY_V_TIME, roundToSixDecimals(visibleTime))
        json.put(KEY_ACTIVITY_NAME, screen.activityName)
        screen.contextId?.let { json.put(KEY_CONTEXT_ID, it.toLong()) }
        if (!screen.tagger.isNullOrEmpty()) json.put(KEY_TAGGER, screen.tagger)

        // This takes the first queued fragment event whose tagScreenName equals the activity name.
        // Null entries are passed over through the safe call, and when nothing matches an empty fd
        // object is written.
        val currentFragment = (sessionSource.stateHolder as UploadQueueState).state.events.find { fragment ->
            fragment?.tagScreenName == screen.activityName
        }
        json.put(KEY_FRAGMENT_DATA, currentFragment?.fragmentData?.toJson(sessionSource, screen.activityName) ?: JSONObject())

        screen.occlusion?.let {
            // Any occlusion type other than BLUR is written as overlay.
            json.put(KEY_OCCLUSION_TYPE, if (it.type == OcclusionType.BLUR) TYPE_BLUR else TYPE_OVERLAY)

            val obj = JSONObject()
            when (it.type) {
                OcclusionType.BLUR -> obj.put(KEY_BLUR_RADIUS, it.blurRadius)
                else -> {
                    // The alpha byte is masked off and the rest is written as six uppercase hex
                    // digits: 0xFF00FF00 masks to 0x00FF00, prints as FF00, pads to 00FF00 and is
                    // stored as "0x00FF00".
                    val rgbMask = it.color and 0xFFFFFF
                    val rawHex = rgbMask.toString(16).uppercase(Locale.ROOT).padStart(6, '0')
                    obj.put(KEY_OVERLAY_COLOR, "0x$rawHex")
                }
            }
            json.put(KEY_OCCLUSION_PROPERTIES, obj)
        }
        return json
    }

    // A fragment snapshot as its label and child snapshots; "r" marks a screen the saver retained.
    private fun FragmentData.toJson(saver: FragmentStateSaver, screenName: String): JSONObject = JSONObject().apply {
        // putOpt leaves out the n key when label is null.
        putOpt("n", label)
        // Children are serialized recursively with the same screen name, so every node in the
        // subtree is checked against the same retained set.
        put("c", JSONArray(children.map { it.toJson(saver, screenName) }))
        if ((saver.stateHolder as UploadQueueState).state.retained.contains(screenName)) put("r", true)
    }
}
