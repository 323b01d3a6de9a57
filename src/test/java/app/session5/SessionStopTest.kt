package app.session5

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Idles the main looper until the predicate holds (20 s at most): the session's work runs on it and on other threads. */
internal fun settle(predicate: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!predicate() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }
}

/** Launch as the platform does (startup provider's lifecycle initializer, the SDK's provider), then start through the facade. */
internal fun startThroughFacade(backend: BackendStandIn): ActivityController<Activity> {
    SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
    val startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication())
    @Suppress("UNCHECKED_CAST")
    (AppInitializer::class.java.getDeclaredField("mDiscovered").apply { isAccessible = true }
        .get(startup) as MutableSet<Any>).add(ProcessLifecycleInitializer::class.java)
    startup.initializeComponent(ProcessLifecycleInitializer::class.java)
    Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    val activity = Robolectric.buildActivity(Activity::class.java).create()
    UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
    activity.start().resume().visible()
    // active, and the start task (posted to the main thread) has begun the recording
    settle { SessionLifecycleManager.instance?.stateFlow?.value is ActiveState && ServiceContainer.getInstance().getSessionRepository().sessionActive.get() }
    return activity
}

/** A session started through the facade stops on going to background. */
@RunWith(RobolectricTestRunner::class)
class SessionStopTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    private fun startSession() = startThroughFacade(backend)

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    private fun dataFile(sessionId: String) = File(util.FileHelper.sessionDirectory(sessionId), "data.txt")

    @Test
    fun backgroundStopWritesDataFileAndTriggersUpload() {
        val activity = startSession()
        val sessionId = state()!!.sessionId()!!
        activity.pause().stop()
        settle { state() !is ActiveState && state() !is StoppingState && dataFile(sessionId).exists() }
        assertEquals(IdleState::class, state()!!::class)
        assertTrue(dataFile(sessionId).exists())
        val upload = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals("upload_batch", upload.getStringExtra("arg_which_service"))
    }
}

/** After the stop call a return to the foreground starts nothing; a second start records a new session. */
@RunWith(RobolectricTestRunner::class)
class StopCallTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    @Test
    fun afterTheStopCallOnlyANewStartRecords() {
        val activity = startThroughFacade(backend)
        val first = state()!!.sessionId()!!
        UXCam.m()
        settle { state() !is ActiveState && state() !is StoppingState && File(util.FileHelper.sessionDirectory(first), "data.txt").exists() }
        activity.pause().stop()
        activity.start().resume()
        val deadline = System.currentTimeMillis() + 3000
        settle { System.currentTimeMillis() > deadline }
        assertEquals(1, backend.verifyCount())
        assertFalse(state() is ActiveState)

        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        settle { state() is ActiveState && ServiceContainer.getInstance().getSessionRepository().sessionActive.get() }
        assertNotEquals(first, state()!!.sessionId())
        assertTrue(ServiceContainer.getInstance().getSessionRepository().sessionActive.get())
    }
}
