package app.session5

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import backend.BackendStandIn
import com.uxcam.UXCamContentProvider
import com.uxcam.service.UploadService
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import util.FileUtils

/** Idles the main thread until [check] holds; on timeout the failure names what [backend] received. */
internal fun waitForBackend(backend: BackendStandIn, what: String, timeoutMs: Long, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what; backend saw ${backend.received()}")
        Thread.sleep(100)
    }
}

/** Session files on disk reach the backend stand-in through the upload service. */
@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    private val key = "upload-key"
    private val received = TemporaryFolder().apply { create() }
    private val backend = BackendStandIn(setOf(key), received.root).start()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // the process-wide upload state of an earlier test's app is dropped, as a new process starts without it
        RecordingUtils.schedulerInitialized = false
        RecordingUtils.workManagerAvailableCache = null
        RecordingUtils.legacyUploadScheduler = null
        RecordingUtils.workManagerUploadScheduler = null
        RecordingUtils.appKeyPreferences = null
        RecordingServiceHolder.instanceRef.set(null)
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        RecordingUtils.storeAppKeys(key)
        onNetwork(ConnectivityManager.TYPE_WIFI)
    }

    @After
    fun tearDown() = backend.stop()

    private fun onNetwork(type: Int) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    }

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A session folder as a recording leaves it: data, video and the backend id marker. */
    private fun sessionOnDisk(backendId: String): File {
        val dir = File(FileUtils.rootPath(true), "s-${backendId}-${key.hashCode()}").apply { mkdirs() }
        File(dir, "data.txt").writeText("""{"events":[1,2,3]}""")
        File(dir, "video.mp4").writeBytes(ByteArray(5000) { (it * 31).toByte() })
        File(dir, "$backendId.usid").writeText(backendId)
        return dir
    }

    private fun waitFor(what: String, check: () -> Boolean) = waitForBackend(backend, what, 20_000, check)

    private fun manifestStatus(dir: File) = SessionHelper.readManifest(SessionHelper.getManifestFile(dir.name))?.status

    private fun command(name: String, extra: Intent.() -> Unit = {}) {
        val intent = Intent(context, UploadService::class.java).putExtra("arg_which_service", name).apply(extra)
        Robolectric.buildService(UploadService::class.java, intent).create().startCommand(0, 1)
    }

    /** The stop's upload trigger; this app doesn't initialise WorkManager, so the direct path runs. */
    @Test
    fun stoppedSessionIsUploadedAndItsSentFilesDeleted() {
        val dir = sessionOnDisk("b-direct")
        val data = File(dir, "data.txt").readBytes()
        val video = File(dir, "video.mp4").readBytes()
        // the manifest's status as the direct upload starts (it reads the manifest at once)
        var statusAtStart: String? = null
        Verbose.configure(true, true)
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) { if (x.orEmpty().contains("Executing direct upload")) statusAtStart = manifestStatus(dir) }
        }

        command("upload_batch")

        waitFor("data and video uploaded") { backend.etags().size == 2 }
        ShadowLog.stream = null
        // SCHEDULED was written before the hand-over, not while the upload read its manifest
        assertEquals("SCHEDULED", statusAtStart)
        assertEquals(md5(data), backend.etags()["b-direct/data.txt"])
        // the video goes up encrypted; a file is deleted only once the ETag matched its MD5
        assertTrue(File(received.root, "b-direct/video.zip").length() > video.size)
        waitFor("sent files deleted") { dir.listFiles().orEmpty().none { it.name.startsWith("data") || it.name.startsWith("video") } }
    }

    @Test
    fun videoLeftByACrashIsRecoveredAndUploadedAtTheNextPass() {
        val dir = sessionOnDisk("b-crash")
        val video = File(dir, "video.mp4")
        val bytes = video.readBytes()
        context.getSharedPreferences("uxcam_video_crash_recovery", 0).edit()
            .putString("session_id", dir.name).putString("video_path", video.absolutePath)
            .putString("video_type", "mp4").putBoolean("encoding_started", true)
            .putBoolean("encoding_completed", true).putLong("timestamp", 1L).commit()

        command("upload_batch")

        waitFor("recovered video uploaded") { backend.etags().containsKey("b-crash/video.zip") }
        assertTrue(File(received.root, "b-crash/video.zip").length() > bytes.size)
        assertFalse(context.getSharedPreferences("uxcam_video_crash_recovery", 0).contains("session_id"))
    }

    @Test
    fun cancelledSessionIsNotUploaded() {
        val dir = sessionOnDisk("b-cancel")
        val gateway = ServiceContainer.getInstance().getSessionCanceller()

        val result = runBlocking { gateway.cancelSession(DefaultSessionSink.INSTANCE, CancelReason.API_CALL, dir.name) }
        command("upload_batch")

        assertEquals(CancelAccepted(dir.name, CancelReason.API_CALL), result)
        waitFor("cancelled session's files dropped") { !File(dir, "data.txt").exists() }
        Thread.sleep(1000)
        assertTrue(backend.etags().isEmpty())
    }

    /** The mobile-data rule: no allowance on mobile data sends nothing; on Wi-Fi the session_upload command sends the session. */
    @Test
    fun mobileDataSendsNothingThenSessionUploadCommandSendsOnWifi() {
        onNetwork(ConnectivityManager.TYPE_MOBILE)
        val dir = sessionOnDisk("b-mobile")

        command("upload_batch")
        // the refused upload ends the pass: the session leaves IN_PROGRESS for a later retry
        waitFor("pass ended") { manifestStatus(dir) == "FAILED" || manifestStatus(dir) == "SCHEDULED" }
        assertTrue(backend.etags().isEmpty())
        assertTrue(File(dir, "data.txt").exists() && dir.list()!!.any { it.startsWith("video") })

        onNetwork(ConnectivityManager.TYPE_WIFI)
        command("session_upload") { putExtra("session_id", dir.name) }
        waitFor("data and video uploaded") { backend.etags().size == 2 }
    }

    @Test
    fun cancelOfAnUnknownSessionSendsNothing() {
        val gateway = ServiceContainer.getInstance().getSessionCanceller()

        val result = runBlocking { gateway.cancelSession(DefaultSessionSink.INSTANCE, CancelReason.API_CALL, "no-such-session") }

        assertEquals(CancelAccepted("no-such-session", CancelReason.API_CALL), result)
        assertTrue(backend.cancelled().isEmpty() && backend.received().isEmpty())
    }
}
