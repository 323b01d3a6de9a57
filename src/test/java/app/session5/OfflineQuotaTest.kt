package app.session5

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import backend.BackendStandIn
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

private fun lifecycleState() = SessionLifecycleManager.instance?.stateFlow?.value

/** The app comes to the foreground: a session starts, and once it records its context is returned. */
internal fun foregroundSession(activity: ActivityController<Activity>): SessionContext {
    activity.restart().resume()
    settle { lifecycleState() is ActiveState && ServiceContainer.getInstance().getSessionRepository().sessionActive.get() }
    return SessionLifecycleManager.instance!!.getSessionSummary()!!
}

/** The app goes to the background: its session stops. */
internal fun backgroundStop(activity: ActivityController<Activity>) {
    activity.pause().stop()
    settle { lifecycleState() !is ActiveState && lifecycleState() !is StoppingState }
}

/**
 * Launches the app on Wi-Fi and records one session ("key1") against [backend] (its verification is cached), stops
 * it in the background, lets its data file be uploaded and takes the backend down: the app's next sessions are recorded offline.
 */
internal fun recordOnlineThenLoseTheBackend(backend: BackendStandIn): ActivityController<Activity> {
    val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    val activity = startThroughFacade(backend)
    backgroundStop(activity)
    waitForBackend(backend, "the online session's data file uploaded", 20_000) { backend.etags().keys.any { it.endsWith("/data.txt") } }
    backend.stop()
    return activity
}

/** Sessions recorded while the backend can't be reached (its cached verification standing in) count against the offline quota. */
@RunWith(RobolectricTestRunner::class)
class OfflineQuotaTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun withoutALimitInTheReplyTheFifthOfflineSessionRecordsAndTheSixthDoesNot() {
        val activity = recordOnlineThenLoseTheBackend(backend)
        val counter = RuntimeEnvironment.getApplication().getSharedPreferences("session_key_value_cache", 0)
        counter.edit().putInt("current_offline_session_count", 4).commit()

        val fifth = foregroundSession(activity)
        assertNull(fifth.backendSessionId)
        assertTrue(fifth.verifiedSettings.recordingEnabled)
        assertEquals(5, counter.getInt("current_offline_session_count", 0))
        backgroundStop(activity)

        val sixth = foregroundSession(activity)
        assertNull(sixth.backendSessionId)
        assertFalse(sixth.verifiedSettings.recordingEnabled)
        assertEquals(5, counter.getInt("current_offline_session_count", 0))
    }
}
