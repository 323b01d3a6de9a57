/*
 * Dispatches one of many small jobs from a single Runnable: run() switches on kind, casts target
 * and argument to the types that branch expects, and does the work, so a mismatched kind, target
 * or argument fails at run time. Several branches chain into others by building a new DispatchTask
 * with a different kind: 3 and 5 start threads that run 4 and 6, and 18 posts 19 to a Handler.
 * Branch 22 hands its batch to an executor. Most other branches forward an event, reply or
 * callback to an object they receive, such as media metrics to a playback session or a method call
 * on a plugin channel. The last branches keep per-session upload records in a store, creating,
 * updating, flushing or removing them depending on whether the recording file exists and has data.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.graphics.SurfaceTexture
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.Surface
import androidx.appcompat.widget.r3_2
import androidx.appcompat.widget.v_2
import androidx.fragment.app.i0_2
import androidx.fragment.app.i1_2
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import app.channel.ResultReplier
import app.coroutine.ResumeValue
import app.lockmanager.LockManager
import app.locks.LockHolder
import app.util.MediaWrapper
import app.metrics.ListenerEvent
import app.metrics.MetricsReporter
import app.occlusion.OcclusionRequester
import app.occlusion.OcclusionResultHandler
import app.runtime.FragmentCaptureTask
import app.session5.StartupPrecheckRunner as Initializer
import app.session.SessionManager
import app.session4.DetectorHolder
import app.session4.NullTracker
import app.session4.RoutingListener
import app.session5.ErrorLogAction
import app.session5.CheckpointManager
import app.session5.InitializationProviderChecker
import app.session5.JsonPayloadBuilder
import app.session5.LogAction
import app.session5.ProcessLifecycleSupportCheck
import app.session5.ReencryptLogMessage
import app.session5.RecordingServiceHolder
import app.session5.SessionData
import app.session5.SessionHelper
import app.session5.SessionLogMessage3
import app.session5.StartupPrecheckResult
import app.session5.TapHost
import app.session5.VideoData
import app.source.PeriodId
import app.video.ViewController
import com.jiguang.jpush.JPushPlugin
import com.os.operando.advertisingid.AdvertisingIdPlugin
import com.uxcam.flutteruxcam.FlutterUxcamPlugin
import com.uxcam.screenaction.log.Verbose
import com.uxcam.screenshot.screenshotTaker.OcclusionReadyCallback
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs one of several small tasks, selected by [kind], on [target] with [argument].
 */
class DispatchTask(
    val target: Any?,
    val kind: Int,
    val argument: Any?
) : Runnable {

    // Maps the active network to the network type code reported to the observer.
    private fun networkTypeCode(cm: ConnectivityManager?): Int {
        // Returns 0 when there is no manager or reading the active network is denied, 1 when
        // nothing is connected, and otherwise a code by transport, with mobile links split by
        // subtype. For example, a connected Wi-Fi network returns 2, while both an LTE mobile link
        // and a WiMAX link return 5.
        if (cm == null) return 0
        val info: NetworkInfo? = try {
            cm.activeNetworkInfo
        } catch (e: SecurityException) {
            // A SecurityException here yields 0, the same as a missing manager, instead of
            // propagating.
            return 0
        }
        // A null or disconnected network gives 1, which keeps an offline device apart from the 0
        // returned by the failure paths above.
        if (info == null || !info.isConnected) return 1
        when (info.type) {
            ConnectivityManager.TYPE_WIFI -> return 2
            ConnectivityManager.TYPE_WIMAX -> return 5
            ConnectivityManager.TYPE_ETHERNET -> return 7
            // Any transport type not listed falls to the outer else and gives 8; among mobile
            // types, any subtype not listed gives 6.
            ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI -> {
                when (info.subtype) {
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE -> return 3
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_TD_SCDMA -> return 4
                    TelephonyManager.NETWORK_TYPE_LTE -> return 5
                    TelephonyManager.NETWORK_TYPE_IWLAN -> return 2
                    // NR maps to 9 only from API 29 onward.
                    TelephonyManager.NETWORK_TYPE_NR ->
                        if (Build.VERSION.SDK_INT >= 29) return 9
                    else -> return 6
                }
            }
            else -> return 8
        }
        // Reached only by the NR case on API levels below 29, because every other path has already
        // returned.
        return 0
    }

    /**
     * Each call runs exactly one branch chosen by kind; any kind outside 0 to 28 falls to the
     * final else, which treats target as a RecordingServiceHolder and argument as a session id.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val v = target as v_2
                // The function in argument is applied to the current value in f, and its result
                // replaces that value before the notification is built, so the posted ValueUpdate
                // carries the new value.
                val previous = v.f
                val result = (argument as com.google.common.base.Function<Any?, Any?>).apply(previous)
                v.f = result
                val notification = ValueUpdate(v, result, 1)
                val route = v.c as LooperHandler
                // The update is posted only while the handler's looper thread is alive; after that
                // thread has ended, the value still changes but no notification is queued.
                if (route.handler.looper.thread.isAlive) {
                    route.post(notification)
                }
            }
            1 -> {
                val host = target as NetworkTypeMonitor
                val filter = IntentFilter()
                // The receiver is built from host and the value 1 and registered on the Context
                // passed as argument for the connectivity-change action.
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                val receiver = androidx.appcompat.app.d0_2(host, 1)
                (argument as Context).registerReceiver(receiver, filter)
            }
            2 -> {
                // The target must be the same d0_2 class as built in branch 1, and its b field
                // must hold the monitor to update.
                val route = (target as androidx.appcompat.app.d0_2).b as NetworkTypeMonitor
                val ctx = argument as Context
                val cm = ctx.getSystemService("connectivity") as ConnectivityManager?
                val code = networkTypeCode(cm)
                // The telephony service is consulted only on API 31 and later when the code is 5;
                // any other code, or an older release, is reported directly. Registering the
                // callback uses route's executor. Any RuntimeException, SecurityException
                // included, falls back to reporting 5.
                if (Build.VERSION.SDK_INT >= 31 && code == 5) {
                    try {
                        val tm = ctx.getSystemService("phone") as TelephonyManager
                        val callback = NetworkTelephonyCallback(route)
                        tm.registerTelephonyCallback(route.executor, callback)
                        tm.unregisterTelephonyCallback(callback)
                    } catch (e: RuntimeException) {
                        route.updateNetworkType(5)
                    }
                } else {
                    route.updateNetworkType(code)
                }
            }
            3 -> {
                val holder = target as LockManager
                val manager = holder.lockHolder as LockHolder
                val flag = argument as AtomicBoolean
                // The wake lock is released on a new named thread rather than the caller's, and
                // only if the flag is set at this moment.
                if (flag.get()) {
                    Thread(DispatchTask(manager, 4, flag), "ExoPlayer:WakeLockManager").start()
                }
            }
            4 -> {
                val manager = target as LockHolder
                val flag = argument as AtomicBoolean
                synchronized(manager) {
                    // The flag is read again under the holder's monitor because it may have been
                    // cleared between starting the thread and taking the monitor; a null lock is
                    // skipped.
                    if (flag.get()) {
                        (manager.lock as PowerManager.WakeLock?)?.release()
                    }
                }
            }
            5 -> {
                val holder = target as LockManager
                val manager = holder.lockHolder as LockHolder
                val flag = argument as AtomicBoolean
                // Same pattern as branch 3 for the Wi-Fi lock: a new thread runs branch 6 only if
                // the flag is set now.
                if (flag.get()) {
                    Thread(DispatchTask(manager, 6, flag), "ExoPlayer:WifiLockManager").start()
                }
            }
            6 -> {
                val manager = target as LockHolder
                val flag = argument as AtomicBoolean
                synchronized(manager) {
                    // As in branch 4, the flag is checked again under the holder's monitor before
                    // a non-null Wi-Fi lock is released.
                    if (flag.get()) {
                        (manager.lock as WifiManager.WifiLock?)?.release()
                    }
                }
            }
            7 -> {
                val view = target as SphericalGLSurfaceView
                // The previous texture and surface are captured before being replaced so they can
                // be released afterward; either may be null the first time.
                val oldTexture = view.surfaceTexture
                val oldSurface = view.surface
                val surfaceTexture = argument as SurfaceTexture
                val surface = Surface(surfaceTexture)
                view.surfaceTexture = surfaceTexture
                view.surface = surface
                // Listeners receive the new Surface first, and the previous texture and surface
                // are released only after every listener has been given it.
                for (listener in view.videoSurfaceListeners) {
                    (listener as androidx.media3.exoplayer.d0_2).a.L(surface)
                }
                oldTexture?.release()
                oldSurface?.release()
            }
            // Completes a pending method-channel call successfully, with argument as the reply
            // value.
            8 -> {
                (target as ResultReplier).result.success(argument)
            }
            // Branches 9 to 13 each cast argument to one media metrics type and forward it to the
            // reporter's playback session.
            9 -> {
                val event = argument as TrackChangeEvent
                (target as MetricsReporter).playbackSession.reportTrackChangeEvent(event)
            }
            10 -> {
                val event = argument as NetworkEvent
                (target as MetricsReporter).playbackSession.reportNetworkEvent(event)
            }
            11 -> {
                val event = argument as PlaybackErrorEvent
                (target as MetricsReporter).playbackSession.reportPlaybackErrorEvent(event)
            }
            12 -> {
                val metrics = argument as PlaybackMetrics
                (target as MetricsReporter).playbackSession.reportPlaybackMetrics(metrics)
            }
            13 -> {
                val event = argument as PlaybackStateEvent
                (target as MetricsReporter).playbackSession.reportPlaybackStateEvent(event)
            }
            14 -> {
                JPushPlugin.a(target as MethodChannel, argument as String)
            }
            15 -> {
                val wrapper = target as OcclusionRequester
                // The occlusion request is sent with no arguments, and its reply goes to an
                // OcclusionResultHandler that holds both the requester and the callback from
                // argument.
                val channel = FlutterUxcamPlugin.b(wrapper.plugin)
                channel.invokeMethod(
                    "requestOcclusionRects",
                    null,
                    OcclusionResultHandler(wrapper, argument as OcclusionReadyCallback)
                )
            }
            16 -> {
                val controller = target as ViewController
                val player = argument as androidx.media3.exoplayer.c_2
                synchronized(player) {}
                val transform = controller.listener
                val platformValue = PlatformConstants.VALUE
                val cached = transform.a.s
                // Sends event 1013 with an event time built from the period tracker's current
                // period id and a ListenerEvent built with 1.
                cached.sendEvent(
                    cached.createEventTime(cached.periodTracker.currentPeriodId as PeriodId),
                    1013,
                    ListenerEvent(1)
                )
            }
            17 -> {
                val controller = target as ViewController
                val platformValue = PlatformConstants.VALUE
                val result = controller.listener.a
                // Passes argument to notifyListener on the F object reached through the
                // controller's listener.
                result.F.notifyListener(
                    argument as androidx.media3.exoplayer.b_2
                )
            }
            18 -> {
                val manager = target as SessionManager
                // Only a non-null routed device is passed on; the work continues as branch 19,
                // posted to the manager's pending Handler so that it runs on that handler's
                // thread.
                val routed = (argument as AudioRouting).routedDevice
                if (routed != null) {
                    (manager.pending as Handler).post(
                        DispatchTask(manager, 19, routed)
                    )
                }
            }
            19 -> {
                val manager = target as SessionManager
                // Nothing happens unless a routing listener is set and the holder has a detector.
                val listener = manager.extra as RoutingListener?
                if (listener != null) {
                    val holder = (manager.context as MediaWrapper).target as DetectorHolder
                    val detector = holder.detector
                    if (detector != null) {
                        val appDevice = argument as AudioDeviceInfo
                        // A device equal to the one already stored is ignored, so repeated routing
                        // callbacks for the same device do not rebuild the report.
                        if (appDevice != detector.routedDevice) {
                            detector.routedDevice = appDevice
                            // The new report is built from the detector's source and settings plus
                            // the new device and then handed to update.
                            val report = NullTracker.create(detector.source, detector.settings, appDevice)
                            detector.update(report)
                        }
                    }
                }
            }
            20 -> {
                AdvertisingIdPlugin.d(
                    target as MethodChannel.Result,
                    argument as String
                )
            }
            21 -> {
                (target as kotlinx.coroutines.k_2).C(argument as ResumeValue)
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val fragments = argument as ArrayList<androidx.fragment.app.c_2>
                val manager = target as r3_2
                // If any item or the hand-off throws, the flag in g is set to false and the error
                // is rethrown, so the items after the failing one do not run.
                try {
                    // the batch runs on this worker; the scheduler gets the hand-back
                    val result = fragments.onEach { it.run() }
                    val tracker = manager.f as ScheduledExecutorService
                    // The follow-up is a new c_2 built with the manager, kind 12, the list and the
                    // result, and it runs on the executor held in f.
                    tracker.execute(androidx.fragment.app.c_2(manager, 12, fragments, result))
                } catch (e: Throwable) {
                    (manager.g as AtomicBoolean).set(false)
                    throw e
                }
            }
            23 -> {
                val owner = target as FragmentCaptureTask
                val state = argument as i1_2
                // The finally block clears inProgress on every path, including the exception
                // thrown when fragment is null.
                try {
                    val capture = owner.payloadBuilder as JsonPayloadBuilder
                    // A null fragment throws before the callback is tried, and this branch does
                    // not catch that exception.
                    val fragment = owner.fragment as i0_2?
                        ?: throw UninitializedPropertyAccessException("lateinit property fragment has not been initialized")
                    // Errors from onFragmentCreated are swallowed, and a null sessionSource skips
                    // the call.
                    try {
                        capture.sessionSource?.onFragmentCreated(state, fragment)
                    } catch (ignored: Throwable) {
                        // failures of the callback are ignored
                    }
                } finally {
                    owner.inProgress = false
                }
            }
            24 -> {
                val manager = target as CheckpointManager
                manager.writeCheckpoint(argument as String)
            }
            25 -> {
                val init = target as Initializer
                val context = argument as Context
                @Suppress("UNCHECKED_CAST")
                val container = init.precheckResult as AtomicReference<StartupPrecheckResult?>
                // Both checks run in order; if either throws, the result is (false, false) rather
                // than a partial one.
                val computed = try {
                    val providerOk = (init.providerCheck as InitializationProviderChecker).invoke(context) as Boolean
                    val lifecycleOk = (init.lifecycleCheck as ProcessLifecycleSupportCheck).invoke() as Boolean
                    StartupPrecheckResult(providerOk, lifecycleOk)
                } catch (failure: Throwable) {
                    val logTag = Verbose.LogTag.DEFAULT
                    // The warning is logged only when both the verbose and debug flags are on; a
                    // failure while logging is printed and otherwise ignored.
                    if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                        try {
                            Verbose.logInternal(
                                "Startup precheck failed, falling back to activity counting: ${failure.message}",
                                Verbose.LogLevel.WARNING,
                                logTag
                            )
                        } catch (ignored: Exception) {
                            ignored.printStackTrace()
                        }
                    }
                    StartupPrecheckResult(false, false)
                }
                // The first stored result wins: the loop stops after a successful compare-and-set
                // or when another value is already present, and retries only if a failed swap is
                // followed by reading null.
                while (true) {
                    if (container.compareAndSet(null, computed)) break
                    val previous = container.get()
                    if (previous != null) break
                }
            }
            26 -> {
                val host = target as TapHost
                host.activityTracker.track(argument as android.app.Activity)
            }
            27 -> {
                val data = argument as SessionData
                val holder = target as RecordingServiceHolder
                val helper = holder.store
                // Any Exception in this branch is logged with ErrorLogAction(27, error) instead of
                // propagating.
                try {
                    val id = data.localSessionId
                    // The record for the local id is created if absent, then filled from the
                    // session folder and the backend id when each is non-null.
                    val checkpoint = helper.getOrCreate(id)
                    data.sessionFolder?.let { checkpoint.loadMetadata(it) }
                    data.backendSessionId?.let { checkpoint.metadata = it }
                    val recording = data.file
                    // A recording counts only if it exists and is non-empty; a zero-byte file, for
                    // example, takes the else branch: it is deleted, its upload is cancelled and
                    // the record is removed.
                    if (recording.exists() && recording.length() > 0) {
                        holder.updateFile(id, recording, data.hasVideo)
                        val updated = helper.find(id)
                        // Pending work is flushed only when the record is complete and either
                        // failed or not retryable; a complete, unfailed record that is still
                        // retryable does not trigger it.
                        if (updated != null && updated.complete && (updated.failed || !updated.retryable)) {
                            holder.flushPending()
                        }
                    } else {
                        if (recording.exists()) {
                            recording.delete()
                        }
                        holder.uploader.cancel(checkpoint)
                        helper.remove(id)
                    }
                } catch (error: Exception) {
                    Verbose.debugE(
                        ErrorLogAction(27, error),
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                }
            }
            28 -> {
                val data = argument as VideoData
                val holder = target as RecordingServiceHolder
                val helper = holder.store
                try {
                    val id = data.localSessionId
                    // An empty local id is only logged, and no record is created or changed.
                    if (id.isEmpty()) {
                        Verbose.debugE(
                            LogAction(25),
                            Verbose.LogTag.SESSION_UPLOAD
                        )
                    } else {
                        val checkpoint = helper.getOrCreate(id)
                        data.sessionFolder?.let { checkpoint.loadMetadata(it) }
                        data.backendSessionId?.let { checkpoint.metadata = it }
                        val sourceFile = data.file
                        val wantsZips = data.isEncrypted
                        // A null, missing or empty source file skips the update: the file is
                        // deleted if present and the session's active flag is cleared.
                        if (sourceFile != null && sourceFile.exists() && sourceFile.length() > 0) {
                            val alreadyZipped = sourceFile.name.endsWith(".zip")
                            // The encryption flag is reconciled with the file name. For example, a
                            // request for encryption on "a.bin" is logged and treated as false,
                            // and no request on "a.zip" is logged and treated as true; in every
                            // other case the request stands.
                            val effectiveEncrypted = when {
                                wantsZips && !alreadyZipped -> {
                                    Verbose.debugE(
                                        ReencryptLogMessage(sourceFile, id, 1),
                                        Verbose.LogTag.SESSION_UPLOAD
                                    )
                                    false
                                }
                                !wantsZips && alreadyZipped -> {
                                    Verbose.debugE(
                                        ReencryptLogMessage(sourceFile, id, 2),
                                        Verbose.LogTag.SESSION_UPLOAD
                                    )
                                    true
                                }
                                else -> wantsZips
                            }
                            holder.updateFileIfChanged(id, sourceFile, effectiveEncrypted)
                        } else {
                            if (sourceFile != null && sourceFile.exists()) {
                                sourceFile.delete()
                            }
                            holder.clearActiveFlag(id)
                        }
                        // Unlike branch 27, this flush check runs after both outcomes and uses the
                        // same test of complete and failed-or-not-retryable.
                        val updated = helper.find(id)
                        if (updated != null && updated.complete && (updated.failed || !updated.retryable)) {
                            holder.flushPending()
                        }
                    }
                } catch (error: Exception) {
                    Verbose.debugE(
                        ErrorLogAction(28, error),
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                }
            }
            else -> {
                // Any kind without its own branch lands here and marks the session's upload as
                // terminally failed.
                val holder = target as RecordingServiceHolder
                val helper = holder.store
                val id = argument as String
                val checkpoint = helper.find(id)
                // An unknown id does nothing; otherwise a warning is logged before the record is
                // changed.
                if (checkpoint != null) {
                    Verbose.debugW(
                        SessionLogMessage3(id, 1),
                        Verbose.LogTag.SESSION_UPLOAD
                    )
                    val reason = text.TextFormat.concat("Terminal: ", "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy)")
                    // The same reason text is stored on the record's uploadKey and passed to
                    // setUploadError, then the upload is cancelled and the record is removed.
                    helper.find(id)?.let { it.uploadKey = reason }
                    SessionHelper.setUploadError(id, reason)
                    holder.uploader.cancel(checkpoint)
                    helper.remove(id)
                }
            }
        }
    }
}
