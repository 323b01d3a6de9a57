package com.uxcam.screenshot.capture.pipelines

import android.graphics.Bitmap
import android.view.SurfaceView
import io.flutter.embedding.android.FlutterSurfaceView

/**
 * FlutterSurfaceView가 Flutter UI를 표시 중이면 렌더러 비트맵의 ARGB_8888 복사본을
 * 반환하고, 그 외의 경우나 예외가 나면 null을 반환한다.
 */
internal fun captureFlutterBitmap(surfaceView: SurfaceView): Bitmap? {
    try {
        val flutterView = surfaceView as? FlutterSurfaceView ?: return null
        val renderer = flutterView.attachedRenderer ?: return null
        if (!renderer.isDisplayingFlutterUi) return null
        val bitmap = renderer.bitmap
        // A null renderer bitmap or a failed copy both return null. The copy is immutable.
        return bitmap?.copy(Bitmap.Config.ARGB_8888, false)
    } catch (_: Exception) {
        return null
    }
}
