package app.session5

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GestureScreenTest {
    /** J7's first link: a session started on the front activity wraps that activity's window callback. */
    @Test
    fun sessionStartWrapsTheActivityWindow() {
        val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()
        try {
            SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
            Robolectric.setupContentProvider(UXCamContentProvider::class.java)
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
            repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
            assertTrue(activity.window.callback is WindowCallbackWrapper)
        } finally {
            backend.stop()
        }
    }
}
