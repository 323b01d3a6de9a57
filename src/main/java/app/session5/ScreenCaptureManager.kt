/*
 * Takes screenshots of the current activity and tracks capture jobs so a reset can drop them.
 * captureScreenshot gathers occlusion views for the activity and passes them, with the screen size
 * and frame details, to OcclusionManager's capture controller. It then wraps the returned bitmap
 * in a CaptureResult. A failure at any step ends as a null result, not a thrown error.
 * resetCaptures records the reset time, cancels pending jobs and clears the completed set.
 */
package app.session5

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import occlusion.OcclusionManager
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class ScreenCaptureManager(
    internal val captureConfig: ScreenTransitionTracker,
    private val sessionRepository: SessionManager2,
    internal val screenshotStore: TelemetryCounters,
    frameConfig: FramePipelineConfig,
    internal val sessionStore: SessionStore2
) {

    private val occlusionContextResolverProvider = SafeSettingsProvider

    /** The timeline lookup that names a frame's screens, or null when it can't be built. */
    internal fun occlusionResolver(): TimelineBuilder? = occlusionContextResolverProvider() as TimelineBuilder?
    internal val captureCounter = AtomicLong(0)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val captureScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
    )
    private val capturing = AtomicBoolean(false)
    private val pendingCaptureJobs = Collections.newSetFromMap(ConcurrentHashMap<Job, Boolean>())
    internal val completedCaptureJobs = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())
    /**
     * Holds Long.MIN_VALUE until resetCaptures stores a reset timestamp.
     */
    internal val resetTimestamp = AtomicLong(Long.MIN_VALUE)

    /** One frame of the current activity for the session's video; null when dropped. */
    internal suspend fun captureFrame(client: app.util.MediaWrapper): FramePacket? = captureFrameJob()

    suspend fun captureScreenshot(
        activity: Activity,
        frameId: String?,
        frameNr: String?,
        gestureType: String?,
        captureTime: Long?,
        isFullCapture: Boolean,
        views: List<*>
    ): CaptureResult? {
        return try {
            val occlusionProvider = App.instance.components().occlusionProvider()
            // Without activity data no capture is attempted, but the occlusion provider has
            // already been fetched inside the try.
            if (sessionRepository.activityData == null) return null
            
            val displayMetrics = activity.resources.displayMetrics
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            // Occlusion views are gathered using the display width in pixels.
            val occlusions = occlusionProvider.collectViews(activity, width)
            // An exception from the controller or a null result makes this method return null.
            val result = kotlin.runCatching {
                OcclusionManager.getInstance().getCaptureController(activity.applicationContext).captureScreenshot(
                    activity,
                    occlusions,
                    width,
                    height,
                    frameId,
                    frameNr,
                    gestureType,
                    captureTime,
                    isFullCapture,
                    views.filterIsInstance<String>()
                )
            }.getOrNull() ?: return null
            
            val (bitmap, name, callback) = result
            // A missing capture method name becomes "Unknown", while a missing bitmap drops the
            // frame.
            val screenName = name ?: "Unknown"
            val finalBitmap = bitmap ?: return null
            
             CaptureResult(
                bitmap = finalBitmap,
                viewRoots = occlusions,
                captureMethod = screenName,
                returnToPool = callback
            )
        } catch (t: Throwable) {
            // Throwable is caught, so errors as well as exceptions end as a dropped frame.
            null
        }
    }

    /**
     * Stores the reset time first, then clears the completed ids and cancels the pending jobs, and
     * finally sets capturing back to false.
     */
    fun resetCaptures(timestamp: Long) {
        resetTimestamp.set(timestamp)
        
        completedCaptureJobs.clear()
        // Cancels a snapshot copy of the pending jobs and then empties the set.
        pendingCaptureJobs.toList().forEach { it.cancel(null) }
        pendingCaptureJobs.clear()
        
        capturing.set(false)
    }
}
