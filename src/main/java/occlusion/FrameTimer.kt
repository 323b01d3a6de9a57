package occlusion

import android.os.SystemClock

/** Measures the milliseconds elapsed since it was created. */
class FrameTimer {
    private val startMs = SystemClock.uptimeMillis()

    fun nowMs(): Long = SystemClock.uptimeMillis() - startMs
}
