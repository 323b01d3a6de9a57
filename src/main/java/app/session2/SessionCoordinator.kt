/*
 * Serves as a session coordinator, event recorder, HTTP request value, public suffix list loader,
 * tint lookup, media period tracker, codec configuration or key description, chosen by `kind`.
 * Each constructor sets `kind` and fills the six untyped fields with that role's objects. The
 * methods cast those fields back to the types their role stores, so a method reached on an
 * instance built for another role throws ClassCastException at its first mismatched cast. Session
 * stop runs through `stopService`, which `rollbackStaleService` can also call. Event methods in
 * kind 7 record only while the `cn_2` gate returns true, and they share `currentTimestamp` and the
 * `SessionStore2` in `registry`.
 */
package app.session2

import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import androidx.appcompat.widget.b3_2
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatDrawableManager
import androidx.appcompat.widget.ResourceManagerInternal
import androidx.core.graphics.ColorUtils
import androidx.media3.common.o0_2
import androidx.media3.common.q0_2
import androidx.media3.exoplayer.j0_2
import com.google.common.collect.n2_2
import com.google.common.collect.s2_2
import com.google.common.collect.t2_2
import com.uxcam.screenaction.log.Verbose
import com.google.crypto.tink.internal.Util
import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.crypto.tink.proto.OutputPrefixType
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.RequestBody
import okio.ByteString
import okio.Source
import okio.buffer
import okio.source
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import m2.c0_2
import org.json.JSONException
import org.json.JSONObject
import app.tasks.g0_2
import app.session5.AnrRecorded
import app.session5.CaughtExceptionRecorded
import app.session5.CoordinatorStartCallback
import app.session5.CoordinatorStopCallback
import app.session5.ErrorCode
import app.session5.EventLogged
import app.session5.FailedResult
import app.session5.KeyValueCache
import app.session5.ScreenTaggingCoordinator
import app.session5.SessionKey
import app.session5.SessionLifecycleManager
import app.session5.SessionManager2
import app.session5.SessionStore2
import app.ui.ResultListener
import app.session5.a7_2
import app.session5.af_2
import app.session5.am
import app.session5.AppStateSupplier
import app.session5.CancelOrchestrator
import app.session5.OrchestratorTask
import app.session5.cn_2
import app.session5.d3_2
import app.session5.ge_2
import app.session5.k4_2
import app.session5.vm

/**
 * Several unrelated roles share this class; [kind] tells which one an instance plays
 * (session coordination, event recording, HTTP request, public suffix database,
 * tint lists, media period tracking, codec configuration, key serialization).
 */
class SessionCoordinator {
    /**
     * Set by the constructor that built the instance. `toString` treats only 3 specially, and
     * `constructor(kind)` accepts any value: 4 builds the suffix list state and every other value
     * builds the tint id arrays.
     */
    @JvmField
    var kind: Int

    /**
     * The only read-only field: a ResultListener (6), ScreenTaggingCoordinator (7), method string
     * (3), asset name (4), id array (tint), codec info (2), period (5) or type URL (0).
     */
    @JvmField
    val owner: Any?

    @JvmField
    var registry: Any? = null

    /**
     * Holds AppStateSupplier (6), the limits callback (7), Headers (3), a CountDownLatch (4), the
     * id-to-timeline map (5) or the key value (0).
     */
    @JvmField
    var uploader: Any? = null

    /**
     * Holds the session registry (6), the `am` clock (7), the request body (3), the public suffix
     * bytes once read (4), or a media period id read by `updateTimelines` (5).
     */
    @JvmField
    var clock: Any? = null

    /**
     * Holds `vm.a` (6), the optional elapsed-time callback (7), the tag map (3), the exception
     * suffix bytes (4) or a media period id read by `updateTimelines` (5).
     */
    @JvmField
    var sessionProvider: Any? = null

    /**
     * Holds a SessionLookup (6) or the `cn_2` recording gate (7); several kind 7 methods return
     * early when that gate yields false.
     */
    @JvmField
    var stopAnchorProvider: Any? = null

    /**
     * Builds kind 6, used by `cancelSession`, `stopService`, `rollbackStaleService` and `cleanup`.
     * The registry argument may be null, which only makes `cancelSession` skip its registry write.
     */
    constructor(serviceLifecycle: ResultListener, sessionState: SessionManager2, sessionRegistry: KeyValueCache?) {
        this.kind = 6
        // Only the shared objects are stored, and each is invoked when a method needs its current
        // value.
        val uploadOrchestratorProvider = AppStateSupplier
        val recordingSessionProvider = vm.a
        // Each coordinator gets its own SessionLookup, which `rollbackStaleService` asks for a
        // session's stop anchor.
        val stopAnchorProvider = app.session5.SessionLookup()
        this.owner = serviceLifecycle
        this.registry = sessionState
        this.uploader = uploadOrchestratorProvider
        this.clock = sessionRegistry
        this.sessionProvider = recordingSessionProvider
        this.stopAnchorProvider = stopAnchorProvider
    }

    /**
     * An elapsed-time callback, when present, wins outright. Otherwise the `am` float is clamped
     * at zero and scaled by one million, so 1.25f becomes 1,250,000.
     */
    fun currentTimestamp(): Long {
        val elapsedProvider = sessionProvider as CoordinatorStopCallback?
        if (elapsedProvider != null) {
            // The callback's value is returned as is, with no clamping or scaling.
            return (elapsedProvider.invoke() as Number).toLong()
        }
        // The casts fit kind 7; `clock` holds `am.a` there.
        val floatValue = ((clock as am).invoke() as Number).toFloat()
        // A negative reading counts as zero, so this path never yields a negative value.
        val nanos = (if (floatValue < 0.0f) 0.0f else floatValue) * 1E06
        // NaN passes the clamp because `NaN < 0` is false, so it is rejected here. Positive
        // infinity is not rejected: Math.round turns it into Long.MAX_VALUE.
        if (java.lang.Double.isNaN(nanos)) {
            throw IllegalArgumentException("Cannot round NaN value.")
        }
        return Math.round(nanos)
    }

    /**
     * Marks a session as canceled (status 4) in two places. The registry write and the
     * orchestrator step sit in separate try blocks, so a failing registry still lets the
     * orchestrator step run, and neither failure reaches the caller.
     */
    fun cancelSession(localSessionId: String) {
        val tag = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled) {
            try {
                Verbose.logInternal("[COORDINATOR_CANCEL_SESSION] Reason=AlreadyInBackground", Verbose.LogLevel.WARNING, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            val sessionRegistry = clock as KeyValueCache?
            if (sessionRegistry != null) {
                // This is a read-modify-write of the whole map. Canceling the same id twice just
                // writes 4 again.
                val status = sessionRegistry.sessionMap()
                status[localSessionId] = 4 // canceled
                sessionRegistry.saveSessionMap(status)
            }
        } catch (e: Exception) {
            val tag1 = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_CANCEL_SESSION] Registry write failed: ${e.message}", Verbose.LogLevel.ERROR, tag1)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
        try {
            // A null orchestrator skips both the status write and the task, but the INFO log below
            // still reports the cancellation as persisted.
            val orchestrator = (uploader as AppStateSupplier).invoke() as CancelOrchestrator?
            if (orchestrator != null) {
                // The status goes to `orchestrator.a` first, then an OrchestratorTask carrying the
                // same id and status goes to `orchestrator.b`.
                orchestrator.a.E(4, localSessionId)
            }
            if (orchestrator != null) {
                val task = OrchestratorTask(orchestrator, localSessionId, 4)
                orchestrator.b.execute(task)
            }
            val tag1 = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_CANCEL_SESSION] Persisted verification cancellation for $localSessionId", Verbose.LogLevel.INFO, tag1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            val tag1 = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_CANCEL_SESSION] Cancel persistence failed: ${e.message}", Verbose.LogLevel.ERROR, tag1)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
        }
    }

    /**
     * Clamps a negative timestamp to 0 and stores an EventLogged in the SessionStore2 held in
     * `registry`. The debug line shows the time divided by one million, so 3,000,000 logs as 3.0.
     */
    fun logInternalEvent(eventName: String, timestamp: Long, properties: HashMap<String, Any>?, activity: String?) {
        val tag = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(
                    "internal event: ${(if (timestamp < 0L) 0L else timestamp) / 1E06} params: $properties",
                    Verbose.LogLevel.DEBUG,
                    tag
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Needs kind 7, where `registry` holds the SessionStore2.
        val eventRecorder = registry as SessionStore2
        val clampedTimestamp = if (timestamp < 0L) 0L else timestamp
        val screen: String?
        if (activity == null) {
            // When activity is null, the screen comes from the "activity" property, if any.
            // An empty "activity" value means no screen.
            val activityName = properties?.get("activity") as? String
            screen = if (activityName != null && activityName.length > 0) activityName else null
        } else {
            screen = activity
        }
        // The properties map is handed on unchanged and may be null.
        eventRecorder.addEvent(EventLogged(eventName, clampedTimestamp, properties, screen))
    }

    /**
     * Returns without recording when the gate says no session is being recorded. Otherwise the ANR
     * becomes an internal event named "ANR", stamped with `currentTimestamp`.
     */
    fun logAnrEvent(activity: String?, params: HashMap<String, Any>?) {
        if (!((stopAnchorProvider as cn_2).invoke() as Boolean)) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("logInternalEvent: no session being recorded — 'ANR' will be ignored", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        // Passing `activity` means a non-null value becomes the screen; a null one falls back to
        // the "activity" property in `params`.
        logInternalEvent("ANR", currentTimestamp(), params, activity)
    }

    /**
     * Writes name, properties, screen, wall-clock time and timeline into the caller's `data`, then
     * records a copy. A null event returns before the gate is even checked.
     */
    fun recordCaughtException(event: String?, properties: Map<*, *>?, data: JSONObject) {
        if (event == null) return

        // The gate comes before any reading of limits, so nothing is computed while no session
        // records.
        if (!((stopAnchorProvider as cn_2).invoke() as Boolean)) {
            val tag = Verbose.LogTag.EVENT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("recordCaughtException: no session being recorded — '$event' will be ignored", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }

        // The a7_2 config supplies three limits: c (stored event count), d (property count) and e
        // (key and value byte length).
        val config = (uploader as CoordinatorStartCallback).invoke() as a7_2
        // Once the store holds c or more events, the exception is still recorded, but with an
        // empty properties object.
        val properties1 = if ((registry as SessionStore2).listenerEvents.size >= config.c) {
            val tag = Verbose.LogTag.EVENT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("caughtException [$event] properties skipped — event limit exceeded", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            JSONObject()
        } else if (utf8Length(event) <= 255) {
            try {
                toPropertiesJson(properties, config)
            } catch (e: JSONException) {
                JSONObject()
            }
        } else {
            val tag = Verbose.LogTag.EVENT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("caughtException $event properties skipped — name too large", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            JSONObject()
        }

        try {
            val timestamp = currentTimestamp()
            // An empty name leaves any existing "name" entry in `data` untouched.
            if (event.isNotEmpty()) {
                data.put("name", event)
            }
            data.put("properties", properties1)
            data.put("screen", (registry as SessionStore2).currentSessionName())
            data.put("timeStamp", System.currentTimeMillis())
            // The timeline is the clamped timestamp divided by one million, so 1,500,000 becomes
            // 1.5.
            data.put("timeline", (if (timestamp >= 0L) timestamp else 0L) / 1E06)
            // The string round trip stores a separate object, so later edits by the caller to
            // `data` don't change the recorded event. If parsing fails, `data` itself is stored.
            val dataCopy = try {
                JSONObject(data.toString())
            } catch (e: JSONException) {
                data
            }
            (registry as SessionStore2).addEvent(CaughtExceptionRecorded(timestamp, dataCopy))
            // The checkpoint fact is recorded only after the event is added, and is skipped if a
            // put above threw.
            app.session5.RecordingUtils.sharedCheckpointManager().recordFact("caught_exception_threshold")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Takes the same recording gate and timestamp as the other event methods, but stores the
     * caller's JSON as an AnrRecorded event with no property limits applied.
     */
    fun recordAnr(anrData: JSONObject) {
        if (!((stopAnchorProvider as cn_2).invoke() as Boolean)) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("recordAnr: no session being recorded — ANR will be ignored", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        // The timestamp is taken before the copy, so it marks when the call arrived.
        val timestamp = currentTimestamp()
        // Copying through the string keeps the stored event separate from the caller's object. If
        // parsing fails, the original is kept.
        val dataCopy = try {
            JSONObject(anrData.toString())
        } catch (e: JSONException) {
            anrData
        }
        (registry as SessionStore2).addEvent(AnrRecorded(timestamp, dataCopy))
        // Marks the ANR fact for the shared checkpoint manager after the event is stored.
        app.session5.RecordingUtils.sharedCheckpointManager().recordFact("anr_threshold")
    }

    /**
     * The order is: c(sessionId), l(), the recording's end (video, log file, screen tags, the last
     * gestures), the one-shot preference write, the upload call on af_2,
     * then j() to release the service. Success is published only after j() returns. Any exception
     * still calls j() and publishes false.
     */
    fun stopService(
        session: app.session5.SessionContext,
        activity: String,
        isCrashed: Boolean,
        skipUploadOverride: Boolean,
        publisher: app.session5.BooleanEventListener,
        stopDebug: app.session5.StopAnchor
    ) {
        // Every log line, the file manager and the publisher key on this id.
        val sessionId = session.localSessionId
        // Every step, including the upload call and `j()`, is inside this try. Any Exception from
        // them lands in the catch, which calls `j()` and reports false.
        try {
            (owner as ResultListener).c(sessionId)
            (owner as ResultListener).l()
            // The recording ends: the video is finished and the session's log file closed.
            (owner as ResultListener).stopRecording()
            // Closes the per-session file before the session is marked inactive below.
            app.session5.ServiceContainer.getInstance().getSessionFileManager().endSession(sessionId)
            // The stopped session takes no more screen tags, and the gesture handler's last run
            // (a scroll trail, a run of taps) joins the store before its data file is written.
            (registry as SessionManager2).sessionActive.set(false)
            app.session5.ServiceContainer.getInstance().gestureTrail.value.reset()
            val serviceLifecycle = owner as ResultListener

            // `v1.l_2.d` is a flag that lasts until used: the first stop that sees it writes the
            // override preference, then clears it, so later stops skip this block.
            if (v1.l_2.d) {
                val context = serviceLifecycle.a
                // A null context gives null preferences, which skips the write, but the flag is
                // still cleared below.
                val prefs: SharedPreferences? = context?.getSharedPreferences("UXCamPreferences", 0)
                // The key is the fixed prefix followed by the session id, so each session gets its
                // own override entry.
                val overrideKey = text.TextFormat.concat("override_mobile_data_data_only_setting_", sessionId)
                if (prefs != null) {
                    prefs.edit().putBoolean(overrideKey, true).apply()
                }
                v1.l_2.d = false
            }

            // Read only for the log line below.
            val screenCaptureMode = k4_2.r0.m().g.i

            val tag = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_UPLOAD_TRIGGER] IsCrashed=$isCrashed ScreenRecording=$screenCaptureMode StopAnchorRelativeMs=${stopDebug.relativeMs} SkipUpload=$skipUploadOverride", Verbose.LogLevel.INFO, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            ((sessionProvider as vm).invoke() as af_2).a(stopDebug, session, activity, isCrashed, skipUploadOverride)

            (owner as ResultListener).j()

            // Stop succeeded — publish success
            val tag1 = Verbose.LogTag.SESSION
            // The service stopped log is written with only `verboseEnabled`, unlike most logs
            // here, which also need `debugEnabled`.
            if (Verbose.verboseEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_SERVICE_STOPPED] Session=$sessionId UploadTriggered=${!skipUploadOverride}", Verbose.LogLevel.INFO, tag1)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Success is reported only after the upload call and `j()` both returned.
            publisher.onStateChanged(sessionId, true)
        } catch (e: Exception) {
            // If `j()` threw inside the try, it is called once more here before failure is
            // reported.
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Service stop failed for $sessionId: ${e.message}", Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            // Stop failed — still release the service, then publish failure
            (owner as ResultListener).j()
            // The publisher hears about each call once, with true or false.
            publisher.onStateChanged(sessionId, false)
        }
    }

    /**
     * Tears down the service only when no other session owns it. When another session owns it, it
     * just calls c(sessionId) and reports success, leaving that owner's service running.
     */
    fun rollbackStaleService(session: app.session5.SessionContext, publisher: app.session5.BooleanEventListener) {
        val sessionId = session.localSessionId
        try {
            // When `d` is null, the owner is null, which takes the teardown branch.
            val staleInfo = (owner as ResultListener).d
            val ownerSession = staleInfo?.a
            // The teardown branch covers two cases: the owner is null, or it equals this stale
            // session.
            if (ownerSession != null && ownerSession != sessionId) {
                val tag = Verbose.LogTag.SESSION
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[COORDINATOR_ROLLBACK_SKIP] Service owned by $ownerSession — skipping teardown for stale $sessionId", Verbose.LogLevel.INFO, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                (owner as ResultListener).c(sessionId)
                publisher.onStateChanged(sessionId, true)
            } else {
                val tag = Verbose.LogTag.SESSION
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal("[COORDINATOR_ROLLBACK] Stale session $sessionId still owns service (owner=$ownerSession) — tearing down", Verbose.LogLevel.INFO, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A forced stop with an empty activity, not crashed, and with the upload skipped
                // (true), using the stop anchor that SessionLookup gives for this id.
                stopService(session, "", false, true, publisher, (stopAnchorProvider as app.session5.SessionLookup).invoke(sessionId))
            }
        } catch (e: Exception) {
            val tag = Verbose.LogTag.DEFAULT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("Stale service rollback failed for $sessionId: ${e.message}", Verbose.LogLevel.ERROR, tag)
                } catch (logError: Exception) {
                    logError.printStackTrace()
                }
            }
            // Reached when reading the owner, calling `c`, the SessionLookup or the success
            // publish throws. A failure inside `stopService` is caught and reported there instead.
            publisher.onStateChanged(sessionId, false)
        }
    }

    /**
     * Resets shared recording state after a session ends. It must read the lifecycle state first,
     * because the verification-failed branch at the end depends on the state as it was on entry.
     */
    fun cleanup(inBackground: Boolean) {
        val lifecycle = SessionLifecycleManager.instance
        val lifecycleState: SessionKey? = if (lifecycle != null) lifecycle.stateFlow.value else null
        // The result is true only for a FailedResult whose reason is VERIFICATION_FAILED. A null
        // manager or any other state gives false.
        val isVerificationFailed = lifecycleState is FailedResult && lifecycleState.reason == ErrorCode.VERIFICATION_FAILED
        val tag = Verbose.LogTag.SESSION
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("[COORDINATOR_CLEANUP] LifecycleState=$lifecycleState VerificationStarted=false", Verbose.LogLevel.INFO, tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        (registry as SessionManager2).initialized.set(false)
        val core = k4_2.r0
        // Only a non-null job is canceled, and it is canceled with a null cause.
        val job = (core.m().n0.value as ge_2).b
        if (job != null) {
            job.cancel(null)
        }

        val tag1 = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal("Clearing UXCam activity data", Verbose.LogLevel.DEBUG, tag1)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The stop-task logs run only when activity data was present. The field is cleared
        // afterwards either way.
        if ((registry as SessionManager2).activityData != null) {
            zb.w_2.a
            try {
                Verbose.debugD({ "Stop task called" }, Verbose.LogTag.DEFAULT)
            } catch (e: Exception) {
                Verbose.debugD({ "Stop task failed: " + e.message }, Verbose.LogTag.DEFAULT)
            }
            val tag2 = Verbose.LogTag.SESSION
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("[COORDINATOR_CLEANUP] OnStopTaskCalled=true", Verbose.LogLevel.INFO, tag2)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        (registry as SessionManager2).activityData = null

        // Creates the shared `nc.a_2` instance on first use, so the next line never sees null.
        if (nc.a_2.l == null) {
            nc.a_2.l = nc.a_2()
        }
        val tracker = nc.a_2.l
        // Sets the tracker's field to -1.
        tracker!!.d.a = -1
        // A background cleanup sets `isRecording` to true. A foreground cleanup leaves the flag as
        // it was.
        if (inBackground) {
            (registry as SessionManager2).isRecording = true
        }

        core.m()
        // The metrics are logged before being reset: `d` true, `a` false, `b` zero.
        val metrics = zb.s_2.e.j()
        val tag2 = Verbose.LogTag.DEFAULT
        if (Verbose.verboseEnabled && Verbose.debugEnabled) {
            try {
                Verbose.logInternal(d3_2.j(metrics) + "metrics: " + metrics.c, Verbose.LogLevel.DEBUG, tag2)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        metrics.d = true
        metrics.a = false
        metrics.b = 0L
        core.m().g.a = false
        // Only a failed verification calls `z().a()`.
        if (isVerificationFailed) {
            core.m().z().a()
        }
    }

    /**
     * Adds `key` with the new timeline when that timeline contains the key's `a` value (b(...) !=
     * -1). Otherwise it reuses the timeline already stored for the key in `uploader`. With
     * neither, or with a null key, nothing is added.
     */
    fun putTimeline(builder: s2_2<c0_2, q0_2>, key: c0_2?, timeline: q0_2) {
        if (key != null) {
            if (timeline.b(key.a) != -1) {
                builder.e(key, timeline)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val known: q0_2? = (uploader as t2_2<c0_2, q0_2>).get(key)
            if (known != null) {
                builder.e(key, known)
            }
        }
    }

    /**
     * Maps a drawable id to a tint list. Fixed ids come first, then the id arrays set by
     * `constructor(kind)`; the first match wins, and an id matching nothing gives null.
     */
    fun getTintList(context: Context, resourceId: Int): ColorStateList? {
        if (resourceId == h.e_2.abc_edit_text_material) {
            return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_edittext)
        }
        if (resourceId == h.e_2.abc_switch_track_mtrl_alpha) {
            return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_switch_track)
        }
        if (resourceId == h.e_2.abc_switch_thumb_material) {
            // The switch thumb has three state and colour pairs. The third entry is the fallback
            // colour.
            val states = Array(3) { IntArray(0) }
            val colors = IntArray(3)

            val switchThumbColor = b3_2.d(context, h.a_2.colorSwitchThumbNormal)

            // A stateful theme list supplies the first and third colours. Otherwise both come from
            // the colorSwitchThumbNormal attribute, through `b3_2.b` for the first and `b3_2.c`
            // for the third.
            if (switchThumbColor != null && switchThumbColor.isStateful) {
                states[0] = b3_2.b
                colors[0] = switchThumbColor.getColorForState(states[0], 0)

                states[1] = b3_2.e
                colors[1] = b3_2.c(context, h.a_2.colorControlActivated)

                states[2] = b3_2.f
                colors[2] = switchThumbColor.defaultColor
            } else {
                states[0] = b3_2.b
                colors[0] = b3_2.b(context, h.a_2.colorSwitchThumbNormal)

                states[1] = b3_2.e
                colors[1] = b3_2.c(context, h.a_2.colorControlActivated)

                states[2] = b3_2.f
                colors[2] = b3_2.c(context, h.a_2.colorSwitchThumbNormal)
            }

            return ColorStateList(states, colors)
        }
        if (resourceId == h.e_2.abc_btn_default_mtrl_shape) {
            return createButtonColorStateList(context, b3_2.c(context, h.a_2.colorButtonNormal))
        }
        if (resourceId == h.e_2.abc_btn_borderless_material) {
            // A base of 0 is fully transparent, so the composited entries come out as the
            // highlight colour alone.
            return createButtonColorStateList(context, 0)
        }
        if (resourceId == h.e_2.abc_btn_colored_material) {
            return createButtonColorStateList(context, b3_2.c(context, h.a_2.colorAccent))
        }
        // The two spinner ids skip the array lookups and get the spinner tint at the end of the
        // method.
        if (resourceId != h.e_2.abc_spinner_mtrl_am_alpha &&
            resourceId != h.e_2.abc_spinner_textfield_background_material
        ) {
            // Of the six arrays, only `registry`, `sessionProvider` and `stopAnchorProvider` are
            // checked here, in that order.
            if (containsResource(resourceId, registry as IntArray)) {
                return b3_2.d(context, h.a_2.colorControlNormal)
            }
            if (containsResource(resourceId, sessionProvider as IntArray)) {
                return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_default)
            }
            if (containsResource(resourceId, stopAnchorProvider as IntArray)) {
                return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_btn_checkable)
            }
            if (resourceId == h.e_2.abc_seekbar_thumb_material) {
                return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_seek_thumb)
            }
            // Returning null means this id gets no tint.
            return null
        }
        return AppCompatResources.getColorStateList(context, h.c_2.abc_tint_spinner)
    }

    /**
     * Only kind 3 has its own format; every other kind uses Object.toString.
     */
    override fun toString(): String {
        when (this.kind) {
            3 -> {
                // Produces `Request{method=M, url=U, headers=[a:b, c:d], tags={...}}`; the headers
                // and tags parts appear only when not empty.
                val builder = StringBuilder(32)
                builder.append("Request{method=")
                builder.append(owner as String?)
                builder.append(", url=")
                builder.append(registry as HttpUrl?)
                val headers = uploader as Headers
                if (headers.size != 0) {
                    builder.append(", headers=[")
                    // The index puts ", " between pairs only, never before the first one.
                    for ((index, header) in headers.withIndex()) {
                        val pair = header
                        val name = pair.component1() as String
                        var value = pair.component2() as String
                        if (index > 0) {
                            builder.append(", ")
                        }
                        builder.append(name)
                        builder.append(':')
                        // sensitive header values are masked
                        if (fe.c_2.j(name)) {
                            value = "\u2588\u2588"
                        }
                        builder.append(value)
                    }
                    builder.append(']')
                }
                // The tags map is printed with Map's own toString.
                val tags = sessionProvider as Map<*, *>
                if (!tags.isEmpty()) {
                    builder.append(", tags=")
                    builder.append(tags)
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Opens the asset named in `owner` (kind 4) through the platform's Context. It throws
     * IOException when no Context is available, choosing the message by whether Build.FINGERPRINT
     * is null.
     */
    @Throws(IOException::class)
    fun openDatabaseSource(): Source {
        val platform = oe.e_2.a
        var manager: AssetManager? = null
        // A null or non-`oe.d_2` platform gives no context and takes the IOException path.
        val androidPlatform: oe.d_2? = if (platform != null) platform as oe.d_2 else null
        val context: Context? = androidPlatform?.b()
        if (context != null) {
            manager = context.assets
        }
        if (manager == null) {
            // The two messages differ only in the setup hint; either way, no source is opened.
            if (Build.FINGERPRINT == null) {
                throw IOException(
                    "Platform applicationContext not initialized. " +
                        "Possibly running Android unit test without Robolectric. " +
                        "Android tests should run with Robolectric and call OkHttp.initialize before test",
                )
            }
            throw IOException(
                "Platform applicationContext not initialized. " +
                    "Startup Initializer possibly disabled, call OkHttp.initialize before test.",
            )
        }
        // The asset name is set to "PublicSuffixDatabase.list" in `constructor(kind)` for kind 4.
        val stream = manager.open(owner as String)
        return stream.source()
    }

    /**
     * Turns a kind 3 request back into a builder holding the same URL, method, body, headers and
     * tags.
     */
    fun newBuilder(): a9.k_2 {
        val builder = a9.k_2()
        // This empty map is replaced at 654 in every case.
        builder.e = LinkedHashMap<Any?, Any?>()
        builder.a = registry as HttpUrl?
        builder.b = owner as String?
        builder.d = clock as RequestBody?
        val tags = sessionProvider as Map<*, *>
        // `toMutableMap` copies the tags, so changing the builder's tags leaves this request's map
        // as it was.
        builder.e = if (tags.isEmpty()) LinkedHashMap<Any?, Any?>() else tags.toMutableMap()
        // The Headers builder starts from a copy of these headers, so later header changes don't
        // affect this request.
        builder.c = (uploader as Headers).newBuilder()
        return builder
    }

    /**
     * Reads two byte blocks, each a four-byte big-endian length followed by that many bytes:
     * public suffixes first, then exception suffixes.
     */
    @Throws(IOException::class)
    fun readDatabase() {
        try {
            var publicSuffixes: ByteString? = null
            var exceptionSuffixes: ByteString? = null
            // `use` closes the source even when a read fails.
            openDatabaseSource().buffer().use { source ->
                publicSuffixes = source.readByteString(source.readInt().toLong())
                exceptionSuffixes = source.readByteString(source.readInt().toLong())
            }
            // Both fields are set inside one lock, so a reader holding the same lock sees both
            // blocks or neither.
            synchronized(this) {
                clock = publicSuffixes!!
                sessionProvider = exceptionSuffixes!!
            }
        } finally {
            (uploader as CountDownLatch).countDown()
        }
    }

    /**
     * Rebuilds the id-to-timeline map in `uploader` for a new timeline (kind 5). Each key goes
     * through `putTimeline`.
     */
    fun updateTimelines(timeline: q0_2) {
        val builder = t2_2.builder<c0_2, q0_2>()

        // With an empty queue, up to three ids are added. The `Objects.equals` checks keep an id
        // that appears in two fields from being added twice.
        if ((registry as n2_2<*>).isEmpty()) {
            putTimeline(builder, sessionProvider as c0_2?, timeline)
            if (!Objects.equals(stopAnchorProvider as c0_2?, sessionProvider as c0_2?)) {
                putTimeline(builder, stopAnchorProvider as c0_2?, timeline)
            }
            if (!Objects.equals(clock as c0_2?, sessionProvider as c0_2?) &&
                !Objects.equals(clock as c0_2?, stopAnchorProvider as c0_2?)
            ) {
                putTimeline(builder, clock as c0_2?, timeline)
            }
        } else {
            // With a queue, every queued id is added in order, plus the `clock` id when the queue
            // doesn't already hold it.
            for (index in 0 until (registry as n2_2<*>).size) {
                putTimeline(builder, (registry as n2_2<*>)[index] as c0_2?, timeline)
            }
            if (!(registry as n2_2<*>).contains(clock as c0_2?)) {
                putTimeline(builder, clock as c0_2?, timeline)
            }
        }
        // The new map fully replaces the old one, so ids not added here are dropped.
        uploader = builder.c()
    }

    /**
     * Builds kind 7, the event recorder. `elapsedProvider` may be null, which makes
     * `currentTimestamp` use the `am` clock.
     */
    internal constructor(recorder: ScreenTaggingCoordinator, eventRecorder: SessionStore2, limitsProvider: CoordinatorStartCallback, elapsedProvider: CoordinatorStopCallback?) {
        this.kind = 7
        val currentSessionTimeProvider = am.a
        val sessionClockStartedProvider = cn_2.a
        this.owner = recorder
        this.registry = eventRecorder
        this.uploader = limitsProvider
        this.clock = currentSessionTimeProvider
        this.sessionProvider = elapsedProvider
        this.stopAnchorProvider = sessionClockStartedProvider
    }

    /**
     * Builds kind 3 from a9.k_2. It needs a URL, builds the headers, and copies the tag map.
     */
    constructor(requestBuilder: a9.k_2) {
        this.kind = 3
        val url = requestBuilder.a as HttpUrl?
        if (url == null) {
            // A builder without a URL can't make a request.
            throw IllegalStateException("url == null")
        }
        this.registry = url
        this.owner = requestBuilder.b as String?
        val headers = (requestBuilder.c as Headers.Builder).build()
        this.uploader = headers

        val body = requestBuilder.d as RequestBody?
        this.clock = body

        // `toMap` takes a snapshot, so later changes to the builder's map don't reach this
        // request.
        this.sessionProvider = (requestBuilder.e as Map<*, *>).toMap()

        // A "Connection: upgrade" header (any letter case) rejects any body whose length isn't 0.
        // An unknown length of -1 is rejected too, while a null body is accepted.
        if ("upgrade".equals(headers["Connection"], ignoreCase = true) && body != null && body.contentLength() != 0L) {
            throw IllegalArgumentException(
                "expected a null or empty request body with 'Connection: upgrade'",
            )
        }
    }

    constructor(
        typeUrl: String,
        value: com.google.protobuf.ByteString,
        keyMaterialType: KeyMaterialType,
        outputPrefixType: OutputPrefixType,
        idRequirement: Int?,
    ) {
        // Builds kind 0 without checking the prefix and id rules; `create` applies them first.
        this.kind = 0
        this.owner = typeUrl
        // `registry` keeps the type URL's bytes next to the string held in `owner`.
        this.registry = Util.toBytesFromPrintableAscii(typeUrl)
        this.uploader = value
        this.clock = keyMaterialType
        this.sessionProvider = outputPrefixType
        this.stopAnchorProvider = idRequirement
    }

    /**
     * A kind of 4 builds the suffix list loader. Any other value builds six id arrays, of which
     * `getTintList` reads three.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            4 -> {
                this.kind = 4
                this.registry = AtomicBoolean(false)
                // The latch starts at 1, and `readDatabase` counts it down once, whether or not it
                // succeeds.
                this.uploader = CountDownLatch(1)
                this.owner = "PublicSuffixDatabase.list"
            }
            else -> {
                this.owner = intArrayOf(
                    h.e_2.abc_textfield_search_default_mtrl_alpha,
                    h.e_2.abc_textfield_default_mtrl_alpha,
                    h.e_2.abc_ab_share_pack_mtrl_alpha,
                )
                this.registry = intArrayOf(
                    h.e_2.abc_ic_commit_search_api_mtrl_alpha,
                    h.e_2.abc_seekbar_tick_mark_material,
                    h.e_2.abc_ic_menu_share_mtrl_alpha,
                    h.e_2.abc_ic_menu_copy_mtrl_am_alpha,
                    h.e_2.abc_ic_menu_cut_mtrl_alpha,
                    h.e_2.abc_ic_menu_selectall_mtrl_alpha,
                    h.e_2.abc_ic_menu_paste_mtrl_am_alpha,
                )
                this.uploader = intArrayOf(
                    h.e_2.abc_textfield_activated_mtrl_alpha,
                    h.e_2.abc_textfield_search_activated_mtrl_alpha,
                    h.e_2.abc_cab_background_top_mtrl_alpha,
                    h.e_2.abc_text_cursor_material,
                    h.e_2.abc_text_select_handle_left_mtrl,
                    h.e_2.abc_text_select_handle_middle_mtrl,
                    h.e_2.abc_text_select_handle_right_mtrl,
                )
                this.clock = intArrayOf(
                    h.e_2.abc_popup_background_mtrl_mult,
                    h.e_2.abc_cab_background_internal_bg,
                    h.e_2.abc_menu_hardkey_panel_mtrl_mult,
                )
                this.sessionProvider = intArrayOf(
                    h.e_2.abc_tab_indicator_material,
                    h.e_2.abc_textfield_search_material,
                )
                this.stopAnchorProvider = intArrayOf(
                    h.e_2.abc_btn_check_material,
                    h.e_2.abc_btn_radio_material,
                    h.e_2.abc_btn_check_material_anim,
                    h.e_2.abc_btn_radio_material_anim,
                )
            }
        }
    }

    constructor(
        codecInfo: e2.o_2,
        mediaFormat: MediaFormat,
        format: androidx.media3.common.o_2,
        surface: Surface?,
        crypto: MediaCrypto?,
        controller: a2.v_2?,
    ) {
        // Kind 2 only stores its inputs. Surface, crypto and controller may be null.
        this.kind = 2
        this.owner = codecInfo
        this.registry = mediaFormat
        this.uploader = format
        this.clock = surface
        this.sessionProvider = crypto
        this.stopAnchorProvider = controller
    }

    constructor(period: o0_2) {
        // A kind 5 tracker starts with an empty queue and an empty id-to-timeline map.
        this.kind = 5
        this.owner = period
        this.registry = n2_2.of<c0_2>()
        this.uploader = t2_2.of<c0_2, q0_2>()
    }

    /**
     * A host app's event (kind 7): recorded as an internal event with its properties kept within the
     * limits (count, name and value length), only while a session is recorded.
     */
    fun logEvent(eventName: String, properties: Map<*, *>?) {
        // As in the other kind 7 event methods, nothing is validated or logged while the gate is
        // false.
        if (!((stopAnchorProvider as cn_2).invoke() as Boolean)) {
            val tag = Verbose.LogTag.EVENT
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.logInternal("logEvent: no session being recorded — '$eventName' will be ignored", Verbose.LogLevel.DEBUG, tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return
        }
        val config = (uploader as CoordinatorStartCallback).invoke() as a7_2
        // Null properties become an empty map. The activity is passed as null, so the screen comes
        // from an "activity" property that survived validation.
        logInternalEvent(eventName, currentTimestamp(), validateProperties(properties, config) ?: HashMap(), null)
    }

    companion object {
        @JvmStatic
        fun utf8Length(s: String): Int {
            val charset = StandardCharsets.UTF_8
            val bytes = s.toByteArray(charset)
            return bytes.size
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toPropertiesJson(properties: Map<*, *>?, config: a7_2): JSONObject {
            val json = JSONObject()
            if (properties != null) {
                val size = properties.size
                val maxProperties = config.d
                // Too many properties, for example 6 against a limit of 5, gives an object with
                // only the "_UXCam_Overload" message and none of the properties.
                if (size > maxProperties) {
                    json.put(
                        "_UXCam_Overload",
                        "Too many properties in this event: " + properties.size + ". Limit is " + maxProperties + "."
                    )
                    return json
                }
                var index = 0
                for ((key, value) in properties) {
                    if (index < maxProperties) {
                        val keyLength = utf8Length(key.toString())
                        val maxLength = config.e
                        // A pair is kept only if both its key and its value fit within e bytes.
                        // Other pairs are dropped silently, and a null value is measured and
                        // stored as "null".
                        if (keyLength <= maxLength && utf8Length(value.toString()) <= maxLength) {
                            json.put(key.toString(), value.toString())
                        }
                    }
                    index++
                }
            }
            return json
        }

        @JvmStatic
        fun containsResource(resourceId: Int, resourceIds: IntArray): Boolean {
            // A linear scan; an empty array gives false.
            for (id in resourceIds) {
                if (id == resourceId) {
                    return true
                }
            }
            return false
        }

        @JvmStatic
        fun validateProperties(properties: Map<*, *>?, config: a7_2): HashMap<String, Any>? {
            if (properties == null) {
                return null
            }
            val maxProperties = config.d
            val maxLength = config.e
            val validated = HashMap<String, Any>()
            // An overload returns only the message and increments the `h` counter; no single pair
            // is checked.
            if (properties.size > maxProperties) {
                val message = "Too many properties in this event: " + properties.size + ". Limit is " + maxProperties + "."
                validated["_UXCam_Overload"] = message
                val tag = Verbose.LogTag.DEFAULT
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.logInternal(message, Verbose.LogLevel.INFO, tag)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                d3_2.n().h.incrementAndGet()
                return validated
            }
            var index = 0
            for ((key, rawValue) in properties) {
                // Null keys are skipped without advancing `index`, so they don't count toward the
                // limit.
                if (key == null) {
                    continue
                }
                // A null value becomes "", which is 0 bytes long and therefore always passes the
                // length check.
                val value: Any = rawValue ?: ""
                // The checks run in order: count limit, then key length, then value length. Only
                // the first failure is counted.
                if (index >= maxProperties) {
                    val tag = Verbose.LogTag.EVENT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("ParameterValidation [$key : $value] dropped — param limit exceeded", Verbose.LogLevel.WARNING, tag)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                        d3_2.n().b("limit")
                } else if (utf8Length(key.toString()) > maxLength) {
                    val tag = Verbose.LogTag.EVENT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("ParameterValidation [$key : $value] dropped — key too large", Verbose.LogLevel.WARNING, tag)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                        d3_2.n().b("key_too_large")
                } else if (utf8Length(value.toString()) > maxLength) {
                    val tag = Verbose.LogTag.EVENT
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal("ParameterValidation [$key : $value] dropped — value too large", Verbose.LogLevel.WARNING, tag)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                        d3_2.n().b("value_too_large")
                } else {
                    validated[key.toString()] = value
                }
                // Dropped pairs also advance `index`, so the limit caps the pairs examined, not
                // the pairs kept.
                index++
            }
            return validated
        }

        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun create(
            typeUrl: String,
            value: com.google.protobuf.ByteString,
            keyMaterialType: KeyMaterialType,
            outputPrefixType: OutputPrefixType,
            idRequirement: Int?,
        ): SessionCoordinator {
            // A RAW prefix must have a null id requirement, and any other prefix must have one.
            // For example, RAW with 7 throws, and a non-RAW prefix with null throws.
            if (outputPrefixType == OutputPrefixType.RAW) {
                if (idRequirement != null) {
                    throw GeneralSecurityException("Keys with output prefix type raw should not have an id requirement.")
                }
            } else if (idRequirement == null) {
                throw GeneralSecurityException("Keys with output prefix type different from raw should have an id requirement.")
            }
            return SessionCoordinator(typeUrl, value, keyMaterialType, outputPrefixType, idRequirement)
        }

        @JvmStatic
        fun createButtonColorStateList(context: Context, baseColor: Int): ColorStateList {
            // Four state and colour pairs: the first colour comes from colorButtonNormal through
            // `b3_2.b`, the next two are the highlight composited over the base, and the last is
            // the base itself.
            val colors = IntArray(4)
            val highlightColor = b3_2.c(context, h.a_2.colorControlHighlight)
            colors[0] = b3_2.b(context, h.a_2.colorButtonNormal)
            val states = Array(4) { IntArray(0) }
            states[0] = b3_2.b
            states[1] = b3_2.d
            // Both composites use the same inputs, so entries 1 and 2 share one colour. With a
            // transparent base of 0, that colour is the highlight itself.
            val firstComposite = ColorUtils.compositeColors(highlightColor, baseColor)
            states[2] = b3_2.c
            val secondComposite = ColorUtils.compositeColors(highlightColor, baseColor)
            states[3] = b3_2.f
            colors[1] = firstComposite
            colors[2] = secondComposite
            colors[3] = baseColor
            return ColorStateList(states, colors)
        }

        @JvmStatic
        fun findCurrentMediaPeriodId(
            player: j0_2,
            queue: n2_2<*>,
            playingMediaPeriodId: c0_2?,
            period: o0_2,
        ): c0_2? {
            // Picks the media period id that matches the player's current period and ad state: the
            // first match in `queue`, or, only when the queue is empty, `playingMediaPeriodId` if
            // it matches.
            val timeline = player.x()
            val currentPeriodIndex = player.u()
            // An empty timeline gives a null uid, which `isMatchingMediaPeriod` never equals, so
            // no id can match.
            val periodUid: Any? = if (timeline.p()) null else timeline.l(currentPeriodIndex)
            // The next ad group index is computed only outside ads and with a non-empty timeline,
            // from `g0_2.M(player.v())` less `period.e`. Otherwise it is -1.
            val nextAdGroupIndex = if (!player.D() && !timeline.p()) {
                timeline.f(currentPeriodIndex, period, false).b(g0_2.M(player.v()) - period.e)
            } else {
                -1
            }
            for (index in 0 until queue.size) {
                val mediaPeriodId = queue[index] as c0_2
                // The player's D(), r() and s() values are passed as isPlayingAd, adGroupIndex and
                // adIndexInAdGroup.
                if (isMatchingMediaPeriod(mediaPeriodId, periodUid, player.D(), player.r(), player.s(), nextAdGroupIndex)) {
                    return mediaPeriodId
                }
            }
            // A non-empty queue without a match returns null, even when the playing id would
            // match.
            if (queue.isEmpty() && playingMediaPeriodId != null &&
                isMatchingMediaPeriod(playingMediaPeriodId, periodUid, player.D(), player.r(), player.s(), nextAdGroupIndex)
            ) {
                return playingMediaPeriodId
            }
            return null
        }

        @JvmStatic
        fun createTiledStarDrawable(resourceManager: ResourceManagerInternal, context: Context, dimenResId: Int): LayerDrawable {
            // Builds a three-layer rating drawable from star images scaled to one dimension in
            // pixels.
            val size = context.resources.getDimensionPixelSize(dimenResId)
            val star = resourceManager.getDrawable(context, h.e_2.abc_star_black_48dp)
            val halfStar = resourceManager.getDrawable(context, h.e_2.abc_star_half_black_48dp)
            val background: BitmapDrawable
            val progress: BitmapDrawable
            // A full-star bitmap already at the target size is used directly, and the progress
            // layer wraps the same bitmap. Otherwise the star is drawn into a new size×size
            // ARGB_8888 bitmap that both layers share.
            if (star is BitmapDrawable && star.intrinsicWidth == size && star.intrinsicHeight == size) {
                background = star
                progress = BitmapDrawable(star.bitmap)
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                star.setBounds(0, 0, size, size)
                star.draw(canvas)
                background = BitmapDrawable(bitmap)
                progress = BitmapDrawable(bitmap)
            }
            // Only the progress layer repeats horizontally; the other two layers are not tiled.
            progress.setTileModeX(Shader.TileMode.REPEAT)
            val secondaryProgress: BitmapDrawable
            // The half star follows the same rule: reused at the exact size, otherwise drawn into
            // its own new bitmap.
            if (halfStar is BitmapDrawable && halfStar.intrinsicWidth == size && halfStar.intrinsicHeight == size) {
                secondaryProgress = halfStar
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                halfStar.setBounds(0, 0, size, size)
                halfStar.draw(canvas)
                secondaryProgress = BitmapDrawable(bitmap)
            }
            // The layer order (background, secondary progress, progress) matches the IDs set
            // below, and views find each layer by those IDs.
            val layers = LayerDrawable(arrayOf<Drawable>(background, secondaryProgress, progress))
            layers.setId(0, android.R.id.background)
            layers.setId(1, android.R.id.secondaryProgress)
            layers.setId(2, android.R.id.progress)
            return layers
        }

        @JvmStatic
        fun isMatchingMediaPeriod(
            mediaPeriodId: c0_2,
            periodUid: Any?,
            isPlayingAd: Boolean,
            adGroupIndex: Int,
            adIndexInAdGroup: Int,
            nextAdGroupIndex: Int,
        ): Boolean {
            // The ids must share the period uid first. A null uid never matches, since
            // equals(null) is false.
            if (!mediaPeriodId.a.equals(periodUid)) {
                return false
            }
            val periodAdGroupIndex = mediaPeriodId.b
            // During an ad, both the group and the index in the group must match. Outside ads, the
            // id must have no ad group (-1) and its `e` must equal the next ad group index; for
            // example, b = -1 and e = 2 match only when the next index is 2.
            return isPlayingAd && periodAdGroupIndex == adGroupIndex && mediaPeriodId.c == adIndexInAdGroup ||
                !isPlayingAd && periodAdGroupIndex == -1 && mediaPeriodId.e == nextAdGroupIndex
        }

        @JvmStatic
        fun setPorterDuffColorFilter(drawable: Drawable, color: Int, mode: PorterDuff.Mode?) {
            // `mutate` keeps the filter off the constant state shared with other instances of the
            // drawable, and a null mode falls back to SRC_IN.
            drawable.mutate().setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, mode ?: PorterDuff.Mode.SRC_IN))
        }
    }
}
