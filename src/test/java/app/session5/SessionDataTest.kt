package app.session5

import android.app.Activity
import app.session2.SessionCoordinator
import app.session3.UserSession
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Session data recorded through the facade lands in the session's data file; the limits on it. */
@RunWith(RobolectricTestRunner::class)
class SessionDataTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    @Test
    fun eventsUserExceptionAndStallLandInTheDataFile() {
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        // The watchdog ticks every 20 ms and reports stalls over 300 ms.
        ServiceContainer.getInstance().videoDimensions.apply { width = 20; height = 300 }
        Robolectric.buildActivity(Activity::class.java).setup()
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        settle { state() is ActiveState && ServiceContainer.getInstance().getResultListener().recorder != null }
        val sessionId = state()!!.sessionId()!!

        UXCam.logEvent("purchase", mapOf("item" to "book", "k".repeat(256) to "name too long"))
        UXCam.logEvent("signup", mapOf("plan" to "pro"))
        UXCam.setUserIdentity("alice")
        UXCam.setUserProperty("tier", "gold")
        UXCam.recordCaughtException(IllegalStateException("boom"), mapOf("step" to "pay"))
        // The main thread runs nothing for 600 ms.
        Thread.sleep(600)
        settle { ServiceContainer.getInstance().getSessionStore().screenEvents.isNotEmpty() }
        UXCam.m()
        val data = File(util.FileHelper.sessionDirectory(sessionId), "data.txt")
        settle { state() !is ActiveState && state() !is StoppingState && data.exists() }

        val json = JSONObject(data.readText())
        val events = json.getJSONArray("events")
        assertEquals(2, events.length())
        assertEquals("purchase", events.getJSONObject(0).getString("name"))
        assertEquals("""{"item":"book"}""", events.getJSONObject(0).getJSONObject("params").toString())
        assertEquals("signup", events.getJSONObject(1).getString("name"))
        assertEquals("""{"tier":"gold","kUXCam_UserIdentity":"alice"}""", json.getJSONObject("userProperties").toString())
        val exception = json.getJSONArray("caughtExceptions").getJSONObject(0)
        assertEquals("java.lang.IllegalStateException", exception.getString("name"))
        assertEquals("boom", exception.getString("reason"))
        assertEquals("pay", exception.getJSONObject("properties").getString("step"))
        assertTrue(json.getJSONArray("anrs").getJSONObject(0).getLong("blockedMs") > 300)
        // The store is emptied for the next session once the data file is written.
        assertTrue(ServiceContainer.getInstance().getSessionStore().listenerEvents.isEmpty())
    }

    @Test
    fun propertyAndIdentityLimits() {
        val limits = a7_2(1000, 2, 255)
        // Over the count: only the overload note is kept.
        assertEquals(setOf("_UXCam_Overload"), SessionCoordinator.validateProperties(mapOf("a" to 1, "b" to 2, "c" to 3), limits)!!.keys)
        // Names and values are measured in UTF-8 bytes: 255 pass, 256 ("é" is two bytes) are dropped.
        assertEquals(setOf("k".repeat(255)), SessionCoordinator.validateProperties(mapOf("k".repeat(255) to "v", "é".repeat(128) to "v"), limits)!!.keys)
        assertEquals(setOf("b"), SessionCoordinator.validateProperties(mapOf("a" to "v".repeat(256), "b" to "v".repeat(255)), limits)!!.keys)

        val user = UserSession()
        user.setProperty("k".repeat(256), "x", limits)
        user.setIdentity("u".repeat(255))
        assertEquals(setOf("kUXCam_UserIdentity"), user.toJson().keys().asSequence().toSet())
        user.setIdentity("u".repeat(256))
        assertFalse(user.toJson().has("kUXCam_UserIdentity"))
        user.setIdentity("  ")
        assertFalse(user.toJson().has("kUXCam_UserIdentity"))
    }
}
