package app.session5

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** With debug logging on, a sent session's folder, left with its debug log, is not verified as a new session. */
@RunWith(RobolectricTestRunner::class)
class SentSessionLogTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun theBackendSeesOneSessionPerRecordedSession() {
        recordThroughFacade(backend, UXConfig.Builder("key1").enableVerboseLog(true).enableVerboseDebugMode(true).build())
        // online as the verifier checks it
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val folder = SessionLifecycleManager.instance!!.getSessionSummary()!!.sessionFolder
        UXCam.m()
        waitForBackend(backend, "data file and video sent", 60_000) {
            backend.etags().keys.count { it.endsWith("/data.txt") || it.endsWith("/video.zip") } == 2 && !File(folder, "data.txt").exists()
        }
        // the first pass clears the sent session's folder but its debug log; the second finds the log alone
        RecordingServiceHolder.getInstance().sessionManager.resume()
        RecordingServiceHolder.getInstance().sessionManager.resume()
        assertEquals(1, backend.verifyCount())
        assertEquals(listOf("UXCamDebugLog.log"), folder.list()!!.filter { !it.startsWith("upload_manifest") })
    }
}
