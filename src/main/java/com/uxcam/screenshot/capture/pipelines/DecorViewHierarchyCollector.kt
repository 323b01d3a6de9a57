/*
 * Resolves the activity's decor view and pairs it with the window roots that
 * pixelCopy.classifyWindows builds for that same view.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import com.uxcam.screenshot.capture.FrameCaptureRequest


/**
 * decorView와 그 기준으로 모은 윈도우 정보를 [Pair]로 반환한다.
 */
internal fun collectDecorViewHierarchy(
    pixelCopy: PixelCopyScreenshotCapture,
    request: FrameCaptureRequest,
): Pair<View, List<ClassifiedViewRoot>> {
    // peekDecorView gives null until the decor view exists, and the decorView getter then creates
    // it.
    val decorView =
        request.activity.window.peekDecorView()
            ?: request.activity.window.decorView
    val windowInfos = pixelCopy.classifyWindows(request, decorView)
    return decorView to windowInfos
}
