/*
 * The current activity comes from FileUtils, its rotation and orientation are read, and the screen
 * context is taken from captureConfig. Screen names and aliases can also be looked up through the
 * occlusion resolver's timeline. The merged names are passed to captureScreenshot, and the result
 * is wrapped in a FramePacket whose state depends on whether the context is stable. The first
 * frame seen for a context id can add a FirstFrameForContext event to the session store. Dropped
 * or failed frames increment framesDropped, and cancellation is rethrown.
 */
package app.session5

import android.app.Activity
import android.os.Build
import android.os.SystemClock
import util.FileUtils
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException

/**
 * Captures one frame of the current activity and builds its [FramePacket].
 * Returns null when the frame is dropped or capturing fails.
 */
internal suspend fun ScreenCaptureManager.captureFrameJob(): FramePacket? {
    // The frame id is taken before the try block, so the error log in the catch can report it.
    val frameId = captureCounter.incrementAndGet()
    val captureStartMs = System.currentTimeMillis()
    // This monotonic timestamp drives the timeline lookup, the context-validity comparison and the
    // capture duration.
    val captureStartNs = SystemClock.elapsedRealtimeNanos()
    try {
        val activity = FileUtils.currentContext() as? Activity
        if (activity == null) {
            screenshotStore.framesDropped.incrementAndGet()
            screenshotStore.framesDropped.get()
            return null
        }

        // Before API 30 the deprecated defaultDisplay is used. From API 30 on, a null display
        // falls back to rotation 0.
        @Suppress("DEPRECATION") val rotation = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            activity.windowManager.defaultDisplay.rotation
        } else {
            activity.display?.rotation ?: 0
        }
        val orientation = activity.resources.configuration.orientation
        val screenContext = captureConfig.getOrCreateContext()
        val currentCaptureScreen = screenContext.primaryScreen
        val capturedContextId = screenContext.contextId

        // Timeline lookup; any failure leaves the screen names unresolved.
        val occlusionResolved = try {
            occlusionResolver()?.let { resolver ->
                val activeContext = (if (capturedContextId != 0L) {
                    resolver.timeline.sessionsById[capturedContextId]
                } else {
                    val contextActiveAt = ServiceContainer.instance.eventBus.toRelativeTime(captureStartNs) * 1_000L
                    resolver.timeline.sessionAt(contextActiveAt)
                }) ?: return@let null
                resolver.buildTimelineEntry(activeContext)
            }
        } catch (e: Exception) {
            null
        }
        val currentScreenName = occlusionResolved?.currentScreenName
        val previousScreenName = occlusionResolved?.previousScreenName
        val resolvedAliases = occlusionResolved?.aliases ?: emptyList()

        // Aliases first, then the primary and overlay screen names; blank names are dropped.
        val mergedScreenNames = (resolvedAliases + (listOf(currentCaptureScreen) + screenContext.overlayScreens).map { it.name })
            .filter { !it.isBlank() }
        // distinct keeps the first occurrence. For example, aliases ["Home"], primary "Home" and
        // overlays ["", "Dialog"] merge to ["Home", "Home", "Dialog"], which becomes ["Home",
        // "Dialog"].
        val allCapturedScreens = mergedScreenNames.distinct()

        val screenshot = captureScreenshot(
            activity,
            currentCaptureScreen.name,
            currentScreenName,
            previousScreenName,
            capturedContextId,
            screenContext.stableFromNs != null,
            allCapturedScreens,
        ) ?: run {
            screenshotStore.framesDropped.incrementAndGet()
            screenshotStore.framesDropped.get()
            return null
        }

        val stableFrom = screenContext.stableFromNs
        // When the context is stable but capture started before validFromNs, a copy is made with
        // validFromNs moved back to the capture start. For example, a validFromNs of 500 with a
        // start of 400 gives a copy valid from 400.
        val activeScreenContext = if (stableFrom != null && captureStartNs < screenContext.validFromNs) {
            ScreenContext(
                contextId = capturedContextId,
                primaryScreen = screenContext.primaryScreen,
                overlayScreens = screenContext.overlayScreens,
                validFromNs = captureStartNs,
                stableFromNs = stableFrom,
                sessionEpoch = screenContext.sessionEpoch
            )
        } else {
            screenContext
        }

        val frameOcclusionContext = OcclusionContext(
            weakActivity = WeakReference(activity),
            viewRoots = screenshot.viewRoots
        )
        val relativeSessionTime = ServiceContainer.instance.eventBus.toRelativeTime(captureStartNs)
        // Because of the copy above, this is READY_FOR_OCCLUSION whenever stableFromNs is
        // non-null. In the example, 400 >= 400 holds.
        val captureState = if (activeScreenContext.stableFromNs != null && captureStartNs >= activeScreenContext.validFromNs) {
            CaptureState.READY_FOR_OCCLUSION
        } else {
            CaptureState.CAPTURED
        }
        // Integer division truncates the duration, so 2,500,000 ns becomes 2 ms.
        val captureDurationMs = (SystemClock.elapsedRealtimeNanos() - captureStartNs) / 1_000_000

        val framePacket = FramePacket(
            frameId = frameId,
            bitmap = screenshot.bitmap,
            rotation = rotation,
            orientation = orientation,
            monotonicCaptureNs = captureStartNs,
            wallClockMs = captureStartMs,
            captureTimeRelativeMs = relativeSessionTime,
            screenContext = activeScreenContext,
            state = captureState,
            captureMethod = screenshot.captureMethod,
            captureDurationMs = captureDurationMs,
            returnToPool = screenshot.returnToPool,
            occlusionContext = frameOcclusionContext,
            occlusionConfirmed = capturedContextId != 0L
        )

        screenshotStore.fileSizeBytes.incrementAndGet()

        // Emits a session event for the first frame of each screen context.
        sessionStore?.let { store ->
            val currentEpoch = resetTimestamp.get()
            // The event is emitted only when resetTimestamp still holds Long.MIN_VALUE or matches
            // the context's sessionEpoch.
            if (currentEpoch == Long.MIN_VALUE || screenContext.sessionEpoch == currentEpoch) {
                // add returns false for an id already seen, so each context id emits at most one
                // event.
                if (completedCaptureJobs.add(capturedContextId)) {
                    store.addEvent(
                        FirstFrameForContext(
                            capturedContextId,
                            relativeSessionTime,
                            captureStartNs
                        )
                    )
                }
            }
        }
        return framePacket
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it is rethrown here before the generic catch
        // could swallow it.
        throw e
    } catch (e: Exception) {
        screenshotStore.framesDropped.incrementAndGet()
        val errorDetails = HashMap<String, String?>()
        // The placeholder replacement yields "[ Frame Capture Error ]".
        val eventName = "[ #event# ]".replace("#event#", "Frame Capture Error")
        errorDetails["site_of_error"] = "EncodingTelemetry::recordCaptureError()"
        errorDetails["frame_id"] = frameId.toString()
        errorDetails["error"] = e.message
        RecordingUtils.logError(eventName, errorDetails)
        return null
    }
}
