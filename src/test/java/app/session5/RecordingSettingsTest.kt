package app.session5

import backend.BackendStandIn
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The verification reply's settings decide what the session does: with recording off it records no video. */
@RunWith(RobolectricTestRunner::class)
class RecordingSettingsTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun replyWithRecordingOffGivesADataOnlySession() {
        val activity = recordOnlineThenLoseTheBackend(backend)
        val back = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()
        try {
            back.setReplyField("recordingEnabled", false)
            SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, back.baseUrl())
            val session = foregroundSession(activity)
            assertFalse(session.verifiedSettings.recordingEnabled)
            backgroundStop(activity)
            // the data file is sent, and nothing of a video is left to send
            waitForBackend(back, "the data file sent and no video left", 30_000) {
                !File(session.sessionFolder, "data.txt").exists() && session.sessionFolder.list().orEmpty().none { it.startsWith("video") }
            }
            // the data file and no video (an earlier session's debug log may go to its own form)
            val sent = back.etags().keys.map { it.substringAfter('/') }
            assertTrue("data.txt" in sent)
            assertFalse(sent.any { it.startsWith("video") })
        } finally {
            back.stop()
        }
    }
}
