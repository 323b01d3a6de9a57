package app.session5

import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.datamodel.UXConfig
import java.nio.file.Files
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session that UXCam.optIn() starts for the activity in front records that screen like any other. */
@RunWith(RobolectricTestRunner::class)
class OptInTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    @Test
    fun theSessionOptInStartsEncodesTheScreenInFront() {
        // a session recorded and stopped: the activity's setup went with it
        recordThroughFacade(backend, UXConfig.Builder("key1").build())
        val controller = ControllerScope.shared.result
        UXCam.m()
        waitForBackend(backend, "the first session's stop", 30_000) { state() is IdleState && !controller.get()!!.isEncoding }
        // opted out, the host's start is refused; opted in, a session starts for the activity in front
        UXCam.optOut()
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        UXCam.optIn()
        waitForBackend(backend, "the opted-in session encoding frames into its video", 30_000) {
            state() is ActiveState && controller.get()!!.videoConfig!!.outputFile.parentFile.name == state()!!.sessionId()
                && controller.get()!!.encoder!!.frameCount.get() > 0
        }
    }
}
