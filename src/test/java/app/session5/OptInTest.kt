package app.session5

import android.app.Activity
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.nio.file.Files
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J2: the session that UXCam.optIn() starts for the activity in front records that screen like any other. */
@RunWith(RobolectricTestRunner::class)
class OptInTest {
    private val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()

    @After
    fun stopBackend() = backend.stop()

    private fun state() = SessionLifecycleManager.instance?.stateFlow?.value

    @Test
    fun theSessionOptInStartsEncodesTheScreenInFront() {
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        // Activities get display-bound contexts, as on a device (the frame job reads the display's rotation).
        System.setProperty("robolectric.createActivityContexts", "true")
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        Robolectric.buildActivity(Activity::class.java).setup()
        // a session recorded and stopped: the activity's setup went with it
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        val controller = ControllerScope.shared.result
        waitForBackend(backend, "the first session's frames", 30_000) { (controller.get()?.encoder?.frameCount?.get() ?: 0) > 0 }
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
