package app.session5

import android.os.Looper
import com.uxcam.UXCamContentProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugLogFileTest {

    private val folder = File(RuntimeEnvironment.getApplication().filesDir, "local-1")

    private fun openTheSessionsLog() {
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        // A verified session at log level 4 (the verification's default) opens its debug log.
        val settings = VerifiedSettings("backend-1", true, true, 3, 4, JSONObject())
        val start = GlobalScope.launch(Dispatchers.IO) {
            SessionContextInitializer().initialize(SessionContext("local-1", "backend-1", settings, folder, 0L, null, null), null)
        }
        // The start ends on the main thread (the recording's activity lookup).
        while (start.isActive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun aDebugLineLandsInTheSessionsLogFileAsLogEntryJson() {
        openTheSessionsLog()
        RecordingUtils.logDebug("frame dropped", hashMapOf("count" to "2"))

        val file = File(folder, "UXCamDebugLog.log")
        val end = System.currentTimeMillis() + 5000
        while ((!file.exists() || file.length() == 0L) && System.currentTimeMillis() < end) Thread.sleep(20)
        val line = JSONObject(file.readLines().single())
        assertEquals("DEBUG", line.getString("tag"))
        assertEquals("frame dropped", line.getString("message"))
        assertEquals("2", line.getJSONObject("data").getString("count"))
        assertEquals(RuntimeEnvironment.getApplication().packageName, line.getString("package"))
    }

    @Test
    fun aLineLoggedAfterTheSessionFolderIsGoneReachesNoUncaughtExceptionHandler() {
        openTheSessionsLog()
        folder.deleteRecursively()
        val uncaught = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            RecordingUtils.logDebug("frame dropped", null)
            Thread.sleep(1000)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }
}
