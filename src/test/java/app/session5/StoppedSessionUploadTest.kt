package app.session5

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Launches the app on Wi-Fi, its activities with display-bound contexts as on a device (the frame job reads the
 * display's rotation), starts [config] through the facade and waits for the session's first encoded frame.
 */
internal fun recordThroughFacade(backend: BackendStandIn, config: UXConfig): ActivityController<Activity> {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
    System.setProperty("robolectric.createActivityContexts", "true")
    Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    val activity = Robolectric.buildActivity(Activity::class.java).setup()
    UXCam.startWithConfiguration(config)
    waitForBackend(backend, "the session's first frame", 30_000) { (ControllerScope.shared.result.get()?.encoder?.frameCount?.get() ?: 0) > 0 }
    return activity
}

/**
 * From the start: a session started and stopped through the facade; its data file and its video join the
 * session's upload record and are sent. Apart from UploadJobsTest, as a started session keeps process-wide state (one JVM per class).
 */
@RunWith(RobolectricTestRunner::class)
class StoppedSessionUploadTest {
    private val received = Files.createTempDirectory("received").toFile()
    private val backend = BackendStandIn(setOf("key1"), received).start()

    @After
    fun stopBackend() = backend.stop()

    private fun waitFor(what: String, check: () -> Boolean) = waitForBackend(backend, what, 60_000, check)

    @Test
    fun stoppedSessionsDataFileAndVideoReachTheBackend() {
        val activity = recordThroughFacade(backend, UXConfig.Builder("key1").build())
        val controller = ControllerScope.shared.result
        // the start's own upload pass (on the holder's scheduler) is over before the stop
        RecordingServiceHolder.getInstance().scheduler.submit {}.get()
        val dir = File(util.FileHelper.sessionDirectory(SessionLifecycleManager.instance!!.stateFlow.value.sessionId()!!))
        activity.pause().stop()
        // The stop's post-processing (encryption to video.zip) is held while an upload pass runs.
        val gate = CountDownLatch(1)
        (controller.get()!!.wrapper.target as ExecutorService).submit { gate.await() }
        UXCam.m()
        waitFor("session stopped") { controller.get()?.isEncoding == false }
        val video = controller.get()!!.videoConfig!!.outputFile
        val samples = video.length()
        val pass = thread { RecordingServiceHolder.getInstance().sessionManager.resume() }
        pass.join(3_000)
        assertTrue("the pass left the video to its post-processing", video.exists())
        gate.countDown()
        pass.join()
        waitFor("video uploaded") { backend.etags().keys.any { it.endsWith("/video.zip") } }
        ZipFile(File(received, backend.etags().keys.first { it.endsWith("/video.zip") })).use { zip ->
            assertEquals(samples + 16, zip.getEntry("video.mp4.enc").size)
        }

        waitFor("data file uploaded") { backend.etags().keys.any { it.endsWith("/data.txt") } }
        val sent = File(received, backend.etags().keys.first { it.endsWith("/data.txt") })
        assertTrue(JSONObject(sent.readText()).has("events"))
        // deleted only once the ETag matched its MD5; the manifest tells the upload is done
        waitFor("manifest completed and sent file deleted") {
            SessionHelper.readManifest(File(dir, "upload_manifest.json"))?.status == "COMPLETED" && !File(dir, "data.txt").exists()
        }
        assertEquals("upload_batch", shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.getStringExtra("arg_which_service"))
    }
}
