/*
 * Masks sensitive content on a captured frame's bitmap. It builds ordered candidate screen keys
 * and looks up an occlusion rule for the first key that has one. An overlay rule is applied alone;
 * otherwise layered masks are drawn onto one canvas over the bitmap in a fixed order. Every path
 * returns the frame with an offset from a timer started before drawing.
 */
package com.uxcam.screenshot.capture

import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import com.uxcam.screenshot.model.UXCamOverlay
import tagging.ScreenTagger
import occlusion.FrameTimer

internal class OcclusionCaptureCoroutine(
    private val capturer: OcclusionRenderer,
    private val request: FrameCaptureRequest,
    private val frame: CapturedFrame,
    private val resolvedSnapshot: OcclusionSnapshot?,
) {

    suspend fun capture(): CapturedFrame {
        // Falls back to the activity's simple class name when the request has no tag name.
        val screenName = request.screenTagName ?: request.activity.javaClass.simpleName
        // A failed resolution becomes null, so masking continues without resolved names.
        val resolvedScreen = try {
            if (ScreenTagger.instance == null) ScreenTagger.instance = ScreenTagger()
            ScreenTagger.instance!!.resolver.resolve()
        } catch (_: Exception) { null }
        val tag = capturer.firstNonBlank(request.occlusionScreenName, resolvedScreen?.screenName)
        val previousTag = capturer.firstNonBlank(request.previousScreenName, resolvedScreen?.previousScreenName)
        val aliases = request.occlusionAliases.filter { it.isNotBlank() }
        val patterns = resolvedScreen?.patternText?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        // Order is tag, then screen name, then previous tag, then aliases and pattern. distinct
        // keeps first occurrences, so tag "Home", screen "Home" and alias "Home" give just
        // ["Home"].
        val candidates = (sequenceOf(
            tag?.takeIf { it.isNotBlank() },
            screenName.takeIf { it.isNotBlank() && it != tag },
            previousTag?.takeIf { it.isNotBlank() && it != tag && it != screenName }
        ).filterNotNull().toList() + aliases + patterns).distinct()
        val timer = FrameTimer()
        var frame = frame
        return try {
            val ks = frame.occlusionSnapshot
            // A snapshot taken in the other orientation no longer matches the bitmap
            val skipGeom = ks != null && ks.contentWidth > 0f && ks.contentHeight > 0f && (ks.contentWidth > ks.contentHeight) != (frame.bitmap.width > frame.bitmap.height)
            if (skipGeom) frame = frame.copy(occlusionSnapshot = null)
            val ksA = if (skipGeom) null else ks
            val canvas = Canvas(frame.bitmap)
            // Stops at the first key that returns a rule. A lookup that throws counts as no rule,
            // so the next key is tried.
            val uxOcclusion = candidates.firstNotNullOfOrNull { key ->
                try { capturer.occlusionRulesRepository.findOcclusion(key) } catch (_: Exception) { null }
            }
            // An overlay rule returns early, skipping every layered mask below.
            if (uxOcclusion is UXCamOverlay) {
                capturer.applyOcclusion(canvas, frame.bitmap, uxOcclusion, request.activity)
                return capturer.withTimeOffset(frame, timer.nowMs())
            }
            // Later draws paint over earlier ones, so this order decides which mask shows on top.
            capturer.drawComposableOcclusions(canvas, request, frame, resolvedSnapshot)
            val settings = try {
                if (ScreenTagger.instance == null) ScreenTagger.instance = ScreenTagger()
                ScreenTagger.instance!!.resolver.resolve().settings
            } catch (_: Exception) { null }
            if (settings != null) capturer.drawRegionOcclusions(canvas, request, frame, settings)
            capturer.drawRectOcclusions(canvas, request, frame)
            capturer.drawCachedRects(canvas, request, frame)
            capturer.applyOcclusions(canvas, request, frame, resolvedSnapshot?.composeRects?.takeIf { it.isNotEmpty() })
            // ksA is null after an orientation mismatch.
            if (FeatureFlags.isEnabled("webview_occlusion_new_pipeline_enabled")) capturer.drawSensitiveRects(canvas, request, frame, ksA)
            if (uxOcclusion != null) capturer.applyOcclusion(canvas, frame.bitmap, uxOcclusion, request.activity)
            try {
                // A secure window blacks out the whole frame over all earlier masks.
                if ((request.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) != 0) {
                    canvas.drawColor(Color.BLACK)
                }
            } catch (_: Exception) {}
            if (capturer.config.enableKeyboardOverlay) capturer.drawDetectedRects(canvas, request, frame)
            capturer.withTimeOffset(frame, timer.nowMs())
        } catch (_: Exception) {
            // On failure the frame is blanked rather than sent unmasked
            val time = timer.nowMs()
            // If eraseColor throws, a canvas fill is tried, and the frame is returned even if both
            // fail.
            try { frame.bitmap.eraseColor(Color.BLACK) } catch (_: Throwable) {
                try { Canvas(frame.bitmap).drawColor(Color.BLACK) } catch (_: Throwable) {}
            }
            capturer.withTimeOffset(frame, time)
        }
    }
}
