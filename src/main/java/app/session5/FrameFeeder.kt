package app.session5

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/**
 * Hands the frame source's newest frame to the encoder at [frameRate] frames per second (see
 * PeriodicTickJob). [active] pauses feeding; [running] ends the loop.
 */
class FrameFeeder(val sink: StateHolder2, val encoder: VideoEncoder, val frameRate: Int, val startNs: Long) {
    val running = AtomicBoolean(false)
    val active = AtomicBoolean(true)
    var job: Job? = null
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    var lastFrameId = -1L
    /** The latest return from a short break: realtime nanos and the session millis then. */
    val latest = AtomicReference<Pair<Long, Long?>?>(null)

    /** Tick interval in ns. */
    val interval: Long
        get() = 1_000_000_000L / frameRate

    fun clock(): Long = System.nanoTime()

    suspend fun runLoop() = PeriodicTickJob(this).run()

    /**
     * Captures a frame into the source (a bitmap source) and encodes the current frame once; a frame
     * already encoded or taken before [startNs] is skipped, and after [stop] nothing reaches the encoder.
     */
    suspend fun emitFrame() {
        if (!active.get()) return
        (sink as? app.capture.BitmapFrameSource)?.capture()
        val frame = sink.state ?: return
        synchronized(this) {
            if (!running.get() || frame.frameId == lastFrameId || frame.monotonicCaptureNs < startNs) return
            lastFrameId = frame.frameId
            encoder.encodeFrame2(frame)
        }
    }

    suspend fun feed(delayMs: Any?) {
        delay(delayMs as Long? ?: 0L)
        emitFrame()
    }

    /** Keeps feeding until the clock reaches [stopNs], then feeds the last frame and stops. */
    suspend fun seekToTime(stopNs: ULong) {
        while (running.get() && clock().toULong() < stopNs) {
            feed((stopNs - clock().toULong()).toLong() / 1_000_000L + 1)
        }
        emitFrame()
        stop()
    }

    fun stop() {
        // Waits for a frame being encoded, so the encoder can be stopped right after.
        synchronized(this) { running.set(false) }
        job?.cancel()
    }
}
