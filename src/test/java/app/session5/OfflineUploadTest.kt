package app.session5

import backend.BackendStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A session recorded offline is verified again once the backend answers, gets its backend id and is uploaded. */
@RunWith(RobolectricTestRunner::class)
class OfflineUploadTest {
    private val received = Files.createTempDirectory("received").toFile()
    private val backend = BackendStandIn(setOf("key1"), received).start()
    private val backAgain = BackendStandIn(setOf("key1"), received)

    @After
    fun stopBackends() {
        backend.stop()
        backAgain.stop()
    }

    @Test
    fun offlineSessionIsUploadedUnderItsNewBackendIdOnceTheBackendIsBack() {
        val activity = recordOnlineThenLoseTheBackend(backend)
        val offline = foregroundSession(activity)
        assertNull(offline.backendSessionId)
        backgroundStop(activity)

        backAgain.start()
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backAgain.baseUrl())
        val online = foregroundSession(activity)
        waitForBackend(backAgain, "the offline session's data file uploaded", 30_000) { backAgain.etags().keys.any { it.endsWith("/data.txt") } }
        val offlineBackendId = backAgain.etags().keys.first { it.endsWith("/data.txt") }.substringBefore('/')
        assertNotEquals(online.backendSessionId, offlineBackendId)
        assertEquals(1, backAgain.received().count { it == "verify appKey=key1 -> session $offlineBackendId" })
        // sent files are deleted once their MD5 matched the ETag
        waitForBackend(backAgain, "the sent data file deleted", 20_000) { !File(offline.sessionFolder, "data.txt").exists() }
    }
}
