package app.session5

import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A main-thread stall longer than the threshold reaches the watchdog's reporter. */
@RunWith(RobolectricTestRunner::class)
class AnrWatchdogTest {

    @Test
    fun stallAboveThresholdIsReported() {
        val reports = ArrayList<Pair<Any?, Long>>()
        val watchdog = AnrWatchdog(20, 300) { pair, ms -> synchronized(reports) { reports.add(Pair(pair, ms)) } }
        watchdog.start()
        try {
            // Main runs its tick promptly: no report.
            repeat(10) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(0, synchronized(reports) { reports.size })

            // Main stalls for 500 ms, then runs the pending tick.
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            val deadline = System.currentTimeMillis() + 2000
            while (synchronized(reports) { reports.isEmpty() } && System.currentTimeMillis() < deadline) Thread.sleep(10)
        } finally {
            watchdog.interrupt()
        }
        val (pair, blockedMs) = synchronized(reports) { reports.single() }
        assertTrue(blockedMs > 300)
        val snapshot = pair as android.util.Pair<*, *>
        assertTrue(snapshot.first is JSONArray)
        assertTrue(snapshot.second is String)
    }
}
