package app.session5

import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A session whose verified settings disable upload is sent by no upload pass. */
@RunWith(RobolectricTestRunner::class)
class UploadSettingsTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun aSessionWithUploadOffIsNotSent() {
        backend.setReplyField("uploadEnabled", false)
        recordThroughFacade(backend, UXConfig.Builder("key1").build())
        val folder = SessionLifecycleManager.instance!!.getSessionSummary()!!.sessionFolder
        UXCam.m()
        waitForBackend(backend, "the stopped session's data file and video", 30_000) {
            File(folder, "data.txt").exists() && File(folder, "video.zip").exists()
        }
        // neither the video's hand-off nor a pass once the next session runs sends it (a send takes seconds at most)
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        waitForBackend(backend, "the next session", 30_000) { SessionLifecycleManager.instance!!.getSessionSummary()?.sessionFolder != folder }
        RecordingServiceHolder.getInstance().sessionManager.resume()
        runCatching { waitForBackend(backend, "anything sent", 8_000) { backend.etags().isNotEmpty() } }
        assertTrue(File(folder, "video.zip").exists())
        assertEquals(emptyList<String>(), backend.etags().keys.toList())
    }
}
