/*
 * Runs a background thread that watches for a stalled main thread. Each loop adds intervalMs to
 * elapsedMs. When the count starts from zero, the loop records the time and posts tickRunnable to
 * the main looper, which resets the count and stores how long the post waited in blockedMs. If the
 * count is still nonzero after a sleep, the main thread's stack is saved once into pendingAnr.
 * blockedMs is only written when the tick actually runs, so the reporter is called after the main
 * thread catches up and the wait exceeded thresholdMs.
 */
package app.session5

import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Pair

import com.uxcam.screenaction.log.Verbose

import org.json.JSONArray
import org.json.JSONObject

internal class AnrWatchdog(
    private val intervalMs: Int,
    private val thresholdMs: Int,
    private val reporter: PairCallback = defaultListener
) : Thread() {
    companion object {
        val defaultListener = PairCallback { _, _ -> }
        var pendingAnr: Pair<JSONArray, String>? = null
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Written under the instance lock by both threads; the loop's check after sleeping reads it
     * without the lock.
     */
    @Volatile private var elapsedMs: Long = 0L
    @Volatile private var anrReported: Boolean = false
    private var tickStartMs: Long = 0L
    private var blockedMs: Long = 0L

    // Runs on the main thread: measures how long it took to get there and resets the tick
    private val tickRunnable = Runnable {
        blockedMs = System.currentTimeMillis() - tickStartMs
        // Takes the same lock as the loop's read-and-add, so a reset cannot land between the read
        // and the write and be lost.
        synchronized(this@AnrWatchdog) { elapsedMs = 0L }
        anrReported = false
    }

    private var running = true

    override fun run() {
        name = "|ANR-Ticker|"
        while (!isInterrupted && running) {
            val firstTick = synchronized(this@AnrWatchdog) {
                // A tick is posted only when the count was zero, so at most one tickRunnable is
                // pending at a time.
                val first = (elapsedMs == 0L)
                elapsedMs += intervalMs.toLong()
                first
            }
            if (firstTick) {
                tickStartMs = System.currentTimeMillis()
                mainHandler.post(tickRunnable)
            }

            try {
                sleep(intervalMs.toLong())
            } catch (e: InterruptedException) {
                return // clean shutdown
            }

            // A nonzero count here means the main thread did not run the tick within intervalMs.
            // anrReported stops further captures until the tick resets it.
            if (elapsedMs != 0L && !anrReported) {
                anrReported = true
                val mainStack = Thread.getAllStackTraces().entries
                    .firstOrNull { it.key.name == "main" }
                    ?.let { (thread, trace) ->
                        val mainObj = JSONObject().apply {
                            put("title", thread.name)
                            put("state", thread.state)
                            put("backtrace", JSONArray().apply { trace.forEach { put(it.toString()) } })
                        }
                        val topFrame = if (trace.isNotEmpty()) trace[0].toString() else ""
                        ParsedThreadSnapshot(JSONArray().put(mainObj), topFrame)
                    } ?: ParsedThreadSnapshot(JSONArray(), "")
                pendingAnr = Pair(mainStack.threads, mainStack.topOfStack)
                Verbose.debugD({ "ANR suspected, main thread stack captured" }, Verbose.LogTag.DEFAULT)
            }

            // For example, with thresholdMs 5000, a tick that waits 6200 ms sets blockedMs to
            // 6200, and that wait is reported.
            if (blockedMs > thresholdMs) {
                // While a debugger is attached or awaited, nothing is reported and blockedMs is
                // kept until the next tick overwrites it.
                if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
                    Verbose.debugD({ "ANR detected, reporting" }, Verbose.LogTag.DEFAULT)
                    reporter.onPair(pendingAnr, blockedMs)
                    anrReported = true
                    // Cleared so the same wait is not reported again on the next loop.
                    blockedMs = 0
                } else anrReported = true
            }
        }
    }
}
