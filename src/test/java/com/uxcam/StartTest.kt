package com.uxcam

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import app.session5.ActiveState
import app.session5.ErrorCode
import app.session5.FailedResult
import app.session5.ForegroundTrackerRegistry
import app.session5.HandlerHolder
import app.session5.MemoryCallbacks
import app.session5.RecordingUtils
import app.session5.ServiceContainer
import app.session5.SessionInfoProvider
import app.session5.SessionKey
import app.session5.VerificationEnvironment
import app.session5.VerificationType
import backend.BackendStandIn
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenshot.model.UXCamOverlay
import com.uxcam.screenaction.log.Verbose
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uxcam.helper.UxcamHelper
import tagging.ScreenTagger
import xb.VerificationCallback

/** Start-up from the provider, session start through the facade, memory management. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val backend = BackendStandIn(setOf("good-key"), Files.createTempDirectory("uploads").toFile())

    @Before
    fun launch() {
        // Each test is a fresh process launch: the process-wide singletons start empty.
        ServiceContainer.current = null
        UXCamContentProvider.coreModuleInitialized = false
        HandlerHolder.initialized = false
        MemoryCallbacks.instance = null
        backend.start()
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    }

    @After
    fun stop() {
        backend.stop()
        RecordingUtils.logger = null
        Verbose.configure(false)
    }

    private val lifecycle get() = ServiceContainer.getInstance().getLifecycleManager()

    /** Idles the main looper until [done] holds (the start runs on Dispatchers.IO) or 10 s pass. */
    private fun awaitState(done: (SessionKey) -> Boolean): SessionKey {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(lifecycle.state.value)) break
            Thread.sleep(100)
        }
        return lifecycle.state.value
    }

    private fun start(appKey: String) {
        Robolectric.buildActivity(Activity::class.java).setup()
        UXCam.startWithConfiguration(UXConfig.Builder(appKey).build())
    }

    @Test
    fun providerStartsTheCoreAndLifecycleTrackingOnTheFirstActivity() {
        assertFalse(UXCamContentProvider.coreModuleInitialized)
        Robolectric.buildActivity(Activity::class.java).setup()

        assertTrue(UXCamContentProvider.coreModuleInitialized)
        assertTrue(ForegroundTrackerRegistry.registered)
        val tracker = ServiceContainer.getInstance().getDeferredStartup()
        assertTrue(tracker.processLifecycleActive)
        assertFalse(tracker.isBackgroundDetectionPending())
    }

    @Test
    fun aGoodKeyIsVerifiedAndRecordingBegins() {
        start("good-key")

        val state = awaitState { it is ActiveState }
        assertTrue(state is ActiveState)
        // Recording begins on the activity in front: the recorder holds the verified session.
        val session = lifecycle.activeSession!!
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ServiceContainer.getInstance().getResultListener().sessionContext != null) break
            Thread.sleep(100)
        }
        assertEquals(session, ServiceContainer.getInstance().getResultListener().sessionContext)
        assertEquals(state.sessionId(), session.localSessionId)
        assertNotNull(session.backendSessionId)
        assertTrue(File(session.sessionFolder.toString()).isDirectory)
        assertEquals(1, backend.verifyCount())
    }

    @Test
    fun theStartGatesRefuseAnEmptyKeyAndAnOptedOutUser() {
        // An empty key: refused before any verification.
        start("")
        val empty = awaitState { it is FailedResult }
        assertEquals(ErrorCode.PRECONDITION_FAILED, (empty as FailedResult).reason)
        assertEquals(0, backend.verifyCount())

        // An opted-out user: the verification listeners hear "not verified", the backend is not asked.
        UXCam.optOut()
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("UXCamPreferences", Context.MODE_PRIVATE).getBoolean("opt_out", false))
        var verified: Boolean? = null
        ServiceContainer.getInstance().getSessionRepository().callbacks.add(VerificationCallback { verified = it })
        UXCam.startWithConfiguration(UXConfig.Builder("good-key").build())
        for (i in 0 until 100) {
            if (verified != null) break
            Thread.sleep(100)
        }
        assertEquals(false, verified)
        assertEquals(0, backend.verifyCount())

        // Opted back in: the next start is verified.
        UXCam.optIn()
        UXCam.startWithConfiguration(UXConfig.Builder("good-key").build())
        assertTrue(awaitState { it is ActiveState } is ActiveState)
        assertEquals(1, backend.verifyCount())
    }

    @Test
    fun theStartConfigSwitchesTheLogOnAndSubmitsItsOcclusions() {
        Robolectric.buildActivity(Activity::class.java).setup()
        UXCam.startWithConfiguration(UXConfig.Builder("good-key").enableVerboseLog(true).enableVerboseDebugMode(true)
            .occlusions(listOf(UXCamOverlay(Color.BLACK, listOf("Checkout")))).build())

        awaitState { it is ActiveState }
        assertTrue(Verbose.verboseEnabled && Verbose.debugEnabled)
        val log = File(lifecycle.activeSession!!.sessionFolder.toString(), "UXCamDebugLog.log")
        for (i in 0 until 50) {
            if (log.length() > 0) break
            Thread.sleep(100)
        }
        assertTrue(log.length() > 0)
        assertTrue(ScreenTagger.instance!!.decisionAdapter.findOcclusion("Checkout") is UXCamOverlay)
    }

    @Test
    fun lowMemoryIsReportedOnceMemoryManagementStarted() {
        RecordingUtils.logger = UxcamHelper(0)
        RuntimeEnvironment.getApplication().onLowMemory()

        assertTrue(HandlerHolder.initialized)
        assertTrue(ShadowLog.getLogs().any { it.type == android.util.Log.WARN && it.msg.startsWith("[ Memory ]") && it.msg.contains("onLowMemory") })
    }
}
