/*
 * Runs one capture on Dispatchers.Default. It first fills in a missing target size from the
 * display, then asks pipelineSelector for a strategy and captures into a bitmap taken from
 * primaryPipeline. If that throws, it hands the bitmap back and retries with a LegacyDrawPipeline,
 * at a size capped by the settings limits and under a timeout, unless fallback is disabled. A
 * successful CapturedFrame then goes through masked, which draws occlusion masks. Each
 * CaptureOutcome carries the bitmap together with the callback it should be released with.
 */
package com.uxcam.screenshot.capture

import android.graphics.Bitmap
import androidx.appcompat.widget.r3_2
import com.uxcam.screenshot.capture.pipelines.LegacyDrawPipeline
import com.uxcam.screenshot.capture.pipelines.PixelCopyScreenshotCapture
import com.uxcam.screenshot.occlusion.OcclusionRegistry
import com.uxcam.screenshot.viewocclusion.OcclusionDetector
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.lifecycle.CaptureReporter
import app.support.SdkUtils
import app.wrapper.ScreenHost

/**
 * Executes capture work using the [OrchestratorConfig], falling back to legacy drawing
 * when the primary pipeline fails.
 */
internal class FrameCapturer(
    screenHost: ScreenHost,
    private val pipelineSelector: PipelineSelector,
    private val primaryPipeline: BitmapPool,
    private val logger: CaptureReporter,
    private val settings: OrchestratorConfig,
    private val contextProvider: OcclusionRenderer,
    utils: SdkUtils,
    windowHelper: r3_2,
    registry: OcclusionRegistry,
    detector: OcclusionDetector?,
    private val fallbackPipeline: FrameCaptureController?
) {
    private val container =
        OcclusionRectCollector(contextProvider, utils, windowHelper, registry, detector)
    private val flutterProvider = OcclusionRectFetcher(FlutterDelegateProvider)

    @JvmName("awaitCapture")
    suspend fun awaitCapture(request: FrameCaptureRequest): Result<CaptureOutcome> =
        withContext(Dispatchers.Default) {
            // Every later step, including the strategy choice and fallback sizing, sees the
            // resolved width and height.
            val prepared = withResolvedSize(request)
            val strategy = pipelineSelector.selectPipeline(prepared)
            // Set as soon as the pool hands out a bitmap, so the catch can still release it when
            // capture throws afterwards.
            var obtained: Bitmap? = null
            val outcome = try {
                val bitmap = primaryPipeline.obtainBitmap(prepared.requirements)
                obtained = bitmap
                // getOrThrow turns a failed strategy Result into an exception, so a soft failure
                // also takes the fallback path.
                CaptureOutcome(Result.success(strategy.capture(prepared, bitmap).getOrThrow()), bitmap,
                    primaryPipeline.recycleCallback, methodOf(strategy), prepared)
            } catch (error: Exception) {
                // BitmapPoolExhaustedException carries a pool bitmap and its return callback.
                // For any other error, the bitmap already obtained (if any) and the pool's callback are used.
                val bitmap = if (error is BitmapPoolExhaustedException) error.providedBitmap else obtained
                val returnCallback =
                    if (error is BitmapPoolExhaustedException) error.returnCallback
                    else obtained?.let { primaryPipeline.recycleCallback }
                // The error itself may be a CaptureMarker; if so, it becomes the fallback
                // request's snapshot provider.
                captureWithFallback(
                    request = prepared,
                    bitmap = bitmap,
                    returnCallback = returnCallback,
                    error = error,
                    strategy = strategy,
                    marker = error as? CaptureMarker,
                )
            }
            // Always a success at this level; a capture failure is reported inside outcome.result
            // instead.
            Result.success(masked(outcome))
        }

    /**
     * Draws the masks into a captured frame (OcclusionCaptureCoroutine); a frame without an
     * occlusion snapshot gets one from the request's collector (the legacy draw takes none).
     */
    private suspend fun masked(outcome: CaptureOutcome): CaptureOutcome {
        // Failed results and results that are not a CapturedFrame pass through untouched.
        val frame = outcome.result.getOrNull() as? CapturedFrame ?: return outcome
        val snapshot = frame.occlusionSnapshot
            ?: (outcome.request.occlusionSnapshotProvider as? OcclusionSnapshotCollector)?.buildSnapshot(outcome.request)
        // Only the result is replaced; the bitmap, callback, method and request of the outcome
        // stay as they were.
        return outcome.copy(result = Result.success(OcclusionCaptureCoroutine(contextProvider, outcome.request, frame, snapshot).capture()))
    }

    /**
     * Fills only the non-positive dimensions. Example: requirements of 0x720 on a 1080x2340
     * display become 1080x720.
     */
    private fun withResolvedSize(request: FrameCaptureRequest): FrameCaptureRequest {
        val requirements = request.requirements
        val width = requirements.width
        val height = requirements.height
        // Returns the same instance, with no copy, when both dimensions are already set.
        if (width > 0 && height > 0) {
            return request
        }
        val metrics = request.activity.resources.displayMetrics
        val resolvedWidth = if (width > 0) width else metrics.widthPixels
        val resolvedHeight = if (height > 0) height else metrics.heightPixels
        return request.copy(requirements = requirements.withSize(resolvedWidth, resolvedHeight))
    }

    private fun withSnapshotProvider(
        request: FrameCaptureRequest,
        marker: CaptureMarker?,
    ): FrameCaptureRequest {
        if (marker == null) return request
        // Identity check, so passing the marker that is already set makes no copy.
        if (request.occlusionSnapshotProvider === marker) return request
        return request.copy(occlusionSnapshotProvider = marker)
    }

    /**
     * Any strategy type other than these two is also reported as LEGACY_DRAW.
     */
    private fun methodOf(strategy: CaptureStrategy): CaptureMethod {
        if (strategy is PixelCopyScreenshotCapture) return CaptureMethod.PIXEL_COPY
        if (strategy is LegacyDrawPipeline) return CaptureMethod.LEGACY_DRAW
        return CaptureMethod.LEGACY_DRAW
    }

    suspend fun captureWithFallback(
        request: FrameCaptureRequest,
        bitmap: Bitmap?,
        returnCallback: ((Bitmap) -> Unit)?,
        error: Exception,
        strategy: CaptureStrategy,
        marker: CaptureMarker?,
    ): CaptureOutcome {
        // With fallback off, the primary error is returned with the bitmap and callback still
        // attached and nothing is released here; whoever holds the outcome releases it.
        if (!settings.enableFallback) {
            return CaptureOutcome(
                Result.failure<Any>(error), bitmap, returnCallback, methodOf(strategy),
                request,
            )
        }
        // Caps each side and never enlarges it. Example: 1080x2340 with fallback limits of
        // 720x1280 becomes 720x1280, while 600x900 stays 600x900.
        val fallbackRequest = request.copy(
            requirements = request.requirements.withSize(
                min(request.requirements.width, settings.fallbackMaxWidth),
                min(request.requirements.height, settings.fallbackMaxHeight),
            ),
        )
        // The primary bitmap goes back before the fallback bitmap is requested from the same pool.
        if (bitmap != null) {
            returnCallback?.invoke(bitmap)
        }
        val fallbackBitmap = try {
            primaryPipeline.obtainBitmap(fallbackRequest.requirements)
        } catch (fallbackError: Exception) {
            logger.logCaptureFailure(CaptureMethod.LEGACY_DRAW, fallbackError)
            // The placeholder does not come from the pool, so its outcome has a null
            // returnCallback; the exception keeps both errors, with the primary error as its
            // cause.
            val placeholder = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
            return CaptureOutcome(
                result = Result.failure<Any>(
                    CaptureFallbackException(
                        "Failed to acquire fallback resources",
                        error,
                        fallbackError,
                    ),
                ),
                bitmap = placeholder,
                returnCallback = null,
                method = methodOf(strategy),
                request = request,
            )
        }
        val releaseCallback = primaryPipeline.recycleCallback
        val legacyPipeline = LegacyDrawPipeline(logger)
        // Switch from the failed method to legacy drawing
        val fromMethod = methodOf(strategy)
        val toMethod = CaptureMethod.LEGACY_DRAW
        val reason = "Primary capture failed: " + error.message
        // Attaches the marker taken from the primary error only if one was found and it differs
        // from the current provider.
        val markedRequest = withSnapshotProvider(fallbackRequest, marker)
        return try {
            // On expiry withTimeout throws a TimeoutCancellationException, which is an Exception,
            // so a timeout ends in the catch below like any other fallback failure.
            withTimeout(settings.fallbackTimeoutMs) {
                // The legacy pipeline builds the whole CaptureOutcome itself and is given the
                // pool's release callback for the fallback bitmap.
                legacyPipeline.capture(markedRequest, fallbackBitmap, releaseCallback)
            }
        } catch (fallbackError: Exception) {
            logger.logCaptureFailure(CaptureMethod.LEGACY_DRAW, fallbackError)
            // Even on double failure the fallback bitmap is returned with its release callback, so
            // it can still go back to the pool.
            CaptureOutcome(
                result = Result.failure<Any>(
                    CaptureFallbackException(
                        "Both primary and fallback capture failed",
                        error,
                        fallbackError,
                    ),
                ),
                bitmap = fallbackBitmap,
                returnCallback = releaseCallback,
                method = CaptureMethod.LEGACY_DRAW,
                request = markedRequest,
            )
        }
    }
}
