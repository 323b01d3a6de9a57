/*
 * Frame callback that clears a shared result holder each frame and passes the window's decor view
 * to the function stored in another shared holder.
 */
package com.uxcam.screenshot.capture.pipelines

import android.view.Choreographer
import android.view.View
import android.view.Window
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.j_2

/**
 * 프레임마다 [clearedResult]를 비우고, [scope]가 활성 상태이면 [window]의 decorView를
 * registerPreDraw 콜백에 넘기는 [Choreographer.FrameCallback].
 */
class PreDrawFrameCallback(
    val window: Window,
    val clearedResult: Ref.ObjectRef<Any?>,
    val preDrawCallback: Ref.ObjectRef<(View?) -> Unit>,
    val scope: j_2,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // The clear runs before the scope check, so the result is reset even on frames that stop
        // early.
        clearedResult.element = null

        if (!scope.c()) return

        // If the lookup throws, null is still passed to registerPreDraw.
        val decorView: View? = try {
            window.peekDecorView() ?: window.decorView
        } catch (_: Exception) {
            null
        }

        // An empty holder throws here, after the result was already cleared.
        val registerPreDraw = preDrawCallback.element
            ?: throw UninitializedPropertyAccessException("lateinit property registerPreDraw has not been initialized")

        registerPreDraw.invoke(decorView)
    }
}
