/*
 * Resolves the activity's decor view, has pixelCopy classify window roots against it, and returns
 * them with that view's window token.
 */
package com.uxcam.screenshot.capture.pipelines

import android.os.IBinder
import com.uxcam.screenshot.capture.FrameCaptureRequest


/**
 * decorView 기준으로 윈도우 정보를 모으고 decorView의 windowToken과 함께 [Pair]로 반환한다.
 */
internal fun collectWindowToken(
    pixelCopy: PixelCopyScreenshotCapture,
    request: FrameCaptureRequest,
): Pair<List<ClassifiedViewRoot>, IBinder?> {
    val decorView =
        request.activity.window.peekDecorView()
            ?: request.activity.window.decorView
    val windowInfos =
        pixelCopy.classifyWindows(
            request,
            decorView,
        )
    // windowToken is null while the decor view is not attached to a window.
    val windowToken = decorView.windowToken
    return Pair(windowInfos, windowToken)
}
