package com.uxcam.screenshot.capture.pipelines

import android.view.SurfaceView
import android.view.View
import finder.SurfaceViewFinder

/**
 * 새 [SurfaceViewFinder]로 루트마다 SurfaceView를 찾는 함수와 SurfaceView별 rect 수집
 * 함수를 [PixelCopyScreenshotCapture.collectSurfaceRenderPlans]에 넘기고 그 결과를 반환한다.
 */
internal fun scanSurfaceRoots(
    pixelCopy: PixelCopyScreenshotCapture,
    classifiedRoots: List<ClassifiedViewRoot>,
) = run {
    // One finder serves every root. Each lookup fills a fresh list, so SurfaceViews from different
    // roots never mix.
    val surfaceViewFinder = SurfaceViewFinder()
    pixelCopy.collectSurfaceRenderPlans(
        classifiedRoots,
        { rootView: View ->
            val surfaceViews = ArrayList<SurfaceView>()
            surfaceViewFinder.collectSurfaceViews(rootView, surfaceViews)
            surfaceViews
        },
        { rootView: View, sv: SurfaceView -> pixelCopy.occluderRects(rootView, sv) },
    )
}
