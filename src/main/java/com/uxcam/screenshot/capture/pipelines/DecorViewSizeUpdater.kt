/*
 * Raises caller-held width and height to at least the size of the activity's decor view.
 */
package com.uxcam.screenshot.capture.pipelines

import com.uxcam.screenshot.capture.FrameCaptureRequest
import kotlin.jvm.internal.Ref

/**
 * 액티비티 decorView의 크기가 유효하면 [width]/[height]를 각각 더 큰 값으로 갱신한다.
 */
internal fun updateDecorViewSize(
    request: FrameCaptureRequest,
    width: Ref.IntRef,
    height: Ref.IntRef,
) {
    val decorView =
        request.activity.window.peekDecorView()
            ?: request.activity.window.decorView
    // Values only grow: with width 1080 and a decor width of 720, width stays 1080, and a
    // zero-sized decor view changes nothing.
    if (decorView.width > 0 && decorView.height > 0) {
        width.element = width.element.coerceAtLeast(decorView.width)
        height.element = height.element.coerceAtLeast(decorView.height)
    }
}
