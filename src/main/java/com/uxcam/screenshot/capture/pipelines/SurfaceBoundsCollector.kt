package com.uxcam.screenshot.capture.pipelines

import android.view.SurfaceView
import kotlin.jvm.internal.Ref

/**
 * SurfaceView의 표시 여부와 크기를 공유 홀더에 기록하고, 표시 중이며 크기가 유효하면
 * 화면상 위치를 [location]에 채운다.
 */
internal fun collectSurfaceBounds(
    isShown: Ref.BooleanRef,
    view: SurfaceView,
    viewWidth: Ref.IntRef,
    viewHeight: Ref.IntRef,
    location: IntArray,
) {
    // All three holders are written even for a hidden or zero-sized view. In that case location
    // keeps its previous contents.
    isShown.element = view.isShown
    viewWidth.element = view.width
    viewHeight.element = view.height

    if (isShown.element && viewWidth.element > 0 && viewHeight.element > 0) {
        view.getLocationOnScreen(location)
    }
}
