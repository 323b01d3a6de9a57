package app.session5

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import util.FileUtils

/** The session start verifies its app key with the backend stand-in; tokens, cache, refusal. */
@RunWith(RobolectricTestRunner::class)
class VerificationTest {
    private lateinit var backend: BackendStandIn

    @Before
    fun launch() {
        backend = BackendStandIn(setOf("good-key"), Files.createTempDirectory("uploads").toFile()).start()
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        // A fresh process: the provider builds the container, the key preferences are opened anew.
        ServiceContainer.current = null
        RecordingUtils.appKeyPreferences = null
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        Robolectric.buildActivity(Activity::class.java).setup()
    }

    @After
    fun stop() = backend.stop()

    private val lifecycle get() = ServiceContainer.getInstance().getSessionManager().lifecycle

    private fun start(appKey: String, until: (SessionKey) -> Boolean): SessionKey {
        UXCam.startWithConfiguration(UXConfig.Builder(appKey).build())
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (until(lifecycle.stateFlow.value)) return lifecycle.stateFlow.value
            Thread.sleep(100)
        }
        return lifecycle.stateFlow.value
    }

    /** The verification client the uploader builds for its tokens. */
    private fun uploaderClient(): VerificationManager {
        val context = RuntimeEnvironment.getApplication()
        val config = App.getInstance().getConfigHolder()
        val store = SessionHelper(0)
        return VerificationManager(context, config, store,
            contextBuilder = SessionInfoProvider(context, config, store, FileUtils.getRootUrl(true)!!))
    }

    @Test
    fun goodKeyIsVerifiedAndTheSessionRunsUnderTheBackendsSession() {
        assertTrue(start("good-key") { it is ActiveState } is ActiveState)
        val session = lifecycle.getSessionSummary()!!
        assertEquals(listOf("verify appKey=good-key -> session ${session.backendSessionId}"), backend.received())
        assertTrue(session.verifiedSettings.recordingEnabled)
        assertEquals(listOf("good-key"), AppComponents.storedAppKeys())
    }

    @Test
    fun wrongKeyIsRefusedAndNotRetried() = runBlocking {
        val failed = start("wrong-key") { it is FailedResult }
        assertEquals(ErrorCode.INVALID_APP_KEY, (failed as FailedResult).reason)
        // The killed key stays killed: the next start is skipped without asking the backend.
        val again = ServiceContainer.getInstance().getSessionManager().sessionController
            .startAndVerify(ManualRecordingStart(configuration = UXConfig.Builder("wrong-key").build(), activity = null))
        assertEquals(SkipReason.APP_KEY_KILLED, (again as SkippedResult2).reason)
        // The uploader's token fetch is refused too, and marked not to be retried.
        val refused = uploaderClient().ensureTokens("some-session", "wrong-key") as FailureResult2
        assertEquals(ErrorKind.INVALID_APP_KEY, refused.reason)
        assertFalse(refused.retryable)
        assertEquals(2, backend.verifyCount())
        assertTrue(AppComponents.storedAppKeys().isEmpty())
    }

    @Test
    fun killedKeyIsRememberedForTheStartTaskOfALaterProcess() {
        start("wrong-key") { it is FailedResult }
        settle { RuntimeEnvironment.getApplication().getSharedPreferences("UXCamPreferences", 0).getString("killed_app_key", null) != null }
        assertEquals("wrong-key", RuntimeEnvironment.getApplication().getSharedPreferences("UXCamPreferences", 0).getString("killed_app_key", null))
    }

    @Test
    fun tokensAreServedFromTheCacheUntilTheyExpireThenReverified() = runBlocking {
        // The start's upload form expires at once; later forms last an hour.
        backend.setTokenLifetimeSeconds(0)
        start("good-key") { it is ActiveState }
        val backendId = lifecycle.getSessionSummary()!!.backendSessionId!!
        backend.setTokenLifetimeSeconds(3600)
        val client = uploaderClient()

        val reverified = client.ensureTokens(backendId, "good-key") as SettingsSuccess
        assertEquals(2, backend.verifyCount())
        assertEquals(backendId, reverified.verifiedSettings.sessionId)
        assertEquals(backend.baseUrl() + "/cancel/" + backendId, reverified.uploadTokens!!.cancelUrl)

        val cached = client.ensureTokens(backendId, "good-key") as SettingsSuccess
        assertEquals(2, backend.verifyCount())
        assertEquals(0, cached.metadata.statusCode)
        assertEquals(reverified.uploadTokens, cached.uploadTokens)
    }

    @Test
    fun offlineSessionGetsABackendSessionOnlyForAGoodKey() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The device is online, as the verifier checks before it asks the backend.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val client = uploaderClient()
        val verifier = SessionVerifier(context, client,
            SessionInfoProvider(context, App.getInstance().getConfigHolder(), SessionHelper(0), FileUtils.getRootUrl(true)!!))
        val record = SessionRecord(System.currentTimeMillis(), "local-1")
        val backendId = verifier.verifySession("good-key", record)
        assertNotNull(backendId)
        assertTrue(backend.received().single().endsWith("session $backendId"))
        assertNull(verifier.verifySession("wrong-key", record))
    }

    @Test
    fun regionPrefixIsSplitOffTheAppKeyBeforeHashing() {
        fun sha256(text: String) = java.security.MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(Pair("eu-" + sha256("eu-abc-def"), "eu-" + sha256("abc-def")), AppKeyHasher.deriveCredentials("eu-abc-def"))
        assertEquals(Pair("us-" + sha256("abcd-x"), "us-" + sha256("abcd-x")), AppKeyHasher.deriveCredentials("abcd-x"))
    }
}
