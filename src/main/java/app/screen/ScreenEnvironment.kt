package app.screen

import android.view.SurfaceHolder
import java.util.concurrent.atomic.AtomicReference

/**
 * The screen-capture environment: [holder] keeps the surface holder captured frames are drawn to,
 * once one is set; the video controller marks the pipeline ready when it records into it.
 */
class ScreenEnvironment {
    val holder = AtomicReference<SurfaceHolder?>(null)

    @Volatile
    var pipelineReady = false

    /** The names the video controller reaches this environment by. */
    val pipeline: ScreenEnvironment
        get() = this
    val environment: ScreenEnvironment
        get() = this
    val target: Any
        get() = this

    fun markPipelineReady() {
        pipelineReady = true
    }
}
