package app.session5

import android.app.Activity
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** A session cancelled through the container's canceller, and the cancel rules. */
@RunWith(RobolectricTestRunner::class)
class SessionCancelTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @Before
    fun launch() {
        // Each test is a fresh process launch: the process-wide container starts empty.
        ServiceContainer.current = null
        UXCamContentProvider.coreModuleInitialized = false
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    }

    @After
    fun stopBackend() {
        RecordingUtils.logger = null
        backend.stop()
    }

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    /**
     * A cancelled session is stopped without upload; an upload under way (another session's file) reports its
     * queued cancel and clears its folder, and keeps the other session's file.
     */
    @Test
    fun cancelStopsWithoutUploadAndAnUploadUnderWayReportsItAndClearsItsFolder() {
        RecordingUtils.logger = uxcam.helper.UxcamHelper(0)
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        activity.start().resume().visible()
        settle { state() is ActiveState && ServiceContainer.getInstance().getSessionRepository().sessionActive.get() }
        val sessionId = state()!!.sessionId()!!
        val backendId = SessionLifecycleManager.instance!!.getSessionSummary()!!.backendSessionId!!

        val result = runBlocking { ServiceContainer.getInstance().getSessionCanceller().cancelSession(DefaultSessionSink.INSTANCE) }

        assertEquals(CancelAccepted(sessionId, CancelReason.API_CALL), result)
        assertEquals(IdleState::class, state()!!::class)
        // each cancel event is reported under its own name
        assertEquals(listOf("[ session_cancel_requested ]", "[ session_cancel_succeeded ]"),
            ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("[ session_cancel_") }.map { it.substringBefore(" {") })
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        val folder = File(util.FileHelper.sessionDirectory(sessionId))
        settle { File(folder, "data.txt").exists() }
        val other = File(File(util.FileUtils.rootPath(true), "s-other").apply { mkdirs() }, "data.txt").apply { writeText("{}") }
        val uploader = SessionUploader().config.apply { context = RuntimeEnvironment.getApplication(); file = other; backendSessionId = "b-other" }

        uploader.resumeSessions(ServiceContainer.getInstance().getKeyValueCache())

        settle { backend.cancelled().isNotEmpty() && !folder.exists() }
        assertEquals(listOf(backendId), backend.cancelled())
        assertFalse(folder.exists())
        assertTrue(other.exists())
        assertFalse(backend.received().any { it.startsWith("upload key=$backendId") })
    }

    private fun cancelUrl(backendId: String, url: String) = ServiceContainer.getInstance().getKeyValueCache().putString(
        "verification_cache_session_${backendId.hashCode()}",
        JSONObject().put("payload", JSONObject().put("data", JSONObject().put("cancelledSessionUrl", url))).toString())

    /** Only a retryable cancel failure is queued for the upload pass; a cancel marker needs no backend id. */
    @Test
    fun cancelRetryAndMarkerRules() {
        val cache = ServiceContainer.getInstance().getKeyValueCache()
        cancelUrl("b-refused", backend.baseUrl() + "/refused/b-refused")
        cancelUrl("b-down", "http://127.0.0.1:1/cancel/b-down")
        val gateway = ServiceContainer.getInstance().getSessionCanceller()
        runBlocking {
            gateway.dispatchOutcome("l-refused", CancelReason.API_CALL, SessionIdentifier.PreServiceSession("l-refused", false, "b-refused"), 0L)
            gateway.dispatchOutcome("l-down", CancelReason.API_CALL, SessionIdentifier.PreServiceSession("l-down", false, "b-down"), 0L)
        }
        assertFalse(cache.sessionMap().containsKey("b-refused"))
        assertEquals(CancelReason.API_CALL.code, cache.sessionMap()["b-down"])

        // a folder with a cancel marker and no backend id is reported under its own name, and dropped
        val dir = File(util.FileUtils.rootPath(true), "s-marked").apply { mkdirs() }
        File(dir, "data.txt").writeText("{}")
        File(dir, "cancel_session-2").writeText("")
        cancelUrl("s-marked", backend.baseUrl() + "/cancel/s-marked")
        val uploader = SessionUploader().config.apply { context = RuntimeEnvironment.getApplication(); file = dir }
        assertTrue(uploader.cancelSessionIfPresent(cache))
        settle { backend.cancelled().isNotEmpty() }
        assertEquals(listOf("s-marked"), backend.cancelled())
        assertFalse(dir.exists())
    }
}
