package app.session

import android.app.Activity
import app.session5.ScreenEvent
import app.session5.ScreenTagDecision
import app.session5.ScreenTransition
import app.session5.SessionStore2
import app.session5.Success
import app.session5.TagDispatchResult
import app.session5.TelemetryEvent
import app.session5.TimelineProvider
import app.util.MediaWrapper
import com.uxcam.screenaction.log.Verbose

/** Records accepted screen tags: one ScreenTransition per decision, and the screen context follows it. */
class SessionManager(
    val timelineProvider: TimelineProvider?,
    val logger: TelemetryEvent?,
    val dataSource: MediaWrapper?,
    val dispatcher: SessionStore2?
) {
    /** The string-pair role (RecordingUtils.newStringPair): two strings held in slots 0 and 1. */
    constructor(kind: Int) : this(null, null, null, null)

    /** The other roles' slots (audio routing: handler in pending, routing listener in extra, detector holder in context; key building: its parts). */
    constructor(kind: Int, flag: Boolean) : this(null, null, null, null)

    /** The session folder's writer role (StartRecordingSession): the folder is kept in [context]. */
    constructor(directory: java.io.File) : this(null, null, null, null) {
        context = directory
    }

    @JvmField
    var context: Any? = null

    @JvmField
    var pending: Any? = null

    @JvmField
    var extra: Any? = null

    @JvmField
    var callback: Any? = null

    private val strings = arrayOfNulls<String>(2)

    fun writeBitString(value: String, index: Int) {
        strings[index] = value
    }

    /** A debug line built from a format and its arguments, written when verbose debug logging is on. */
    fun logFormatted(format: String, vararg args: Any?) {
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(String.format(format, *args), Verbose.LogLevel.DEBUG, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun tagScreen(decision: ScreenTagDecision, activity: Activity, previousScreenName: String?): TagDispatchResult {
        val contextId = dispatcher!!.nextId.getAndIncrement()
        val tracker = try { dataSource?.getCurrentState()?.transitionTracker } catch (e: Exception) { null }
        tracker?.onScreenTransitionStart(previousScreenName, decision.screenName, contextId)
        dispatcher.addEvent(
            ScreenTransition(
                contextId, decision.screenName, decision.sessionRelativeTimeUs, decision.isManual,
                decision.tagger, null, false, emptyList<String>()
            )
        )
        tracker?.onScreenTransitionComplete(
            ScreenEvent(decision.screenName, decision.isManual, decision.isFragment), activity, contextId
        )
        return TagDispatchResult(Success(decision.screenName), decision, false)
    }
}
