package app.session5

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import com.uxcam.screenshot.model.UXCamOverlay
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** In the session's video, the start config's overlay masks the frames of the screen the app tags; a view marked through the facade is masked. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionMaskingTest {
    @Test
    fun theSessionsFramesMaskTheMarkedViewAndTheTaggedScreensOverlay() {
        val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()
        // Activities get display-bound contexts, as on a device (the frame job reads the display's rotation).
        System.setProperty("robolectric.createActivityContexts", "true")
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val marked = TextView(activity).apply { text = "balance"; setBackgroundColor(Color.BLUE) }
        val label = TextView(activity).apply { text = "hello"; setBackgroundColor(Color.GREEN) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(marked, MATCH_PARENT, 100)
            addView(label, MATCH_PARENT, 100)
        })
        UXCam.occludeSensitiveView(marked, false)
        UXCam.startWithConfiguration(UXConfig.Builder("key1").occlusions(listOf(UXCamOverlay(Color.BLACK, listOf("Checkout")))).build())
        val scope = RecordingUtils.screenVideoController()
        fun frameOf(screen: String?): FramePacket? {
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline) {
                val frame = scope.result.get()?.frameSource?.state
                if (frame?.bitmap != null && (screen == null || frame.capturedScreenName == screen)) return frame
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100)
            }
            return null
        }
        val at = IntArray(2).also { marked.getLocationInWindow(it) }
        val first = frameOf(null)!!
        assertEquals(Color.RED, first.bitmap!!.getPixel(at[0] + 5, at[1] + 50))
        label.getLocationInWindow(at)
        assertEquals(Color.GREEN, first.bitmap!!.getPixel(at[0] + 5, at[1] + 50))

        UXCam.tagScreenName("Checkout")
        assertEquals(Color.BLACK, frameOf("Checkout")!!.bitmap!!.getPixel(at[0] + 5, at[1] + 50))
        backend.stop()
    }
}
