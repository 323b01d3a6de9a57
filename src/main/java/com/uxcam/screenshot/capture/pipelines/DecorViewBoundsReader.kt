/*
 * Reads a decor view's screen position and, once it has a size, its width and height into Ref
 * holders the caller owns, ignoring any exception.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * [baseDecorView]의 화면상 (left, top)을 기록하고, 크기가 유효하면 width/height도
 * 덮어쓴다. 예외는 무시한다.
 */
internal fun readDecorViewBounds(
    baseDecorView: View,
    left: Ref.IntRef,
    top: Ref.IntRef,
    width: Ref.IntRef,
    height: Ref.IntRef,
) {
    try {
        val location = IntArray(2)
        baseDecorView.getLocationOnScreen(location)
        left.element = location[0]
        top.element = location[1]
        // A zero width or height, as before layout, leaves width and height at the caller's preset
        // values, while left and top are still written.
        if (baseDecorView.width > 0 && baseDecorView.height > 0) {
            width.element = baseDecorView.width
            height.element = baseDecorView.height
        }
    } catch (_: Exception) {
    }
}
