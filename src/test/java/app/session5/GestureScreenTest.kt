package app.session5

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.BackendStandIn
import com.uxcam.UXCam
import com.uxcam.UXCamContentProvider
import com.uxcam.datamodel.UXConfig
import ec.TapEvent
import java.io.File
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A fragment filling its activity, so it is the visible one. */
class FullScreenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View = FrameLayout(requireContext())
}

@RunWith(RobolectricTestRunner::class)
class GestureScreenTest {
    @Before
    fun launch() {
        // Each test is a fresh process launch: the process-wide singletons start empty.
        ServiceContainer.current = null
        UXCamContentProvider.coreModuleInitialized = false
        HandlerHolder.initialized = false
        MemoryCallbacks.instance = null
        Robolectric.setupContentProvider(UXCamContentProvider::class.java)
    }

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun store() = ServiceContainer.getInstance().getSessionStore()

    private fun names() = store().sortedSessions().map { it.screenName }

    /** Starts a session through the facade on [activity]; [beforeStart] runs with no session yet. */
    private fun <T : Activity> startSession(activity: Class<T>, beforeStart: () -> Unit = {}): ActivityController<T> {
        val backend = BackendStandIn(setOf("key1"), Files.createTempDirectory("up").toFile()).start()
        SessionInfoProvider.environment = VerificationEnvironment(VerificationType.CUSTOM, backend.baseUrl())
        val front = Robolectric.buildActivity(activity).setup()
        beforeStart()
        UXCam.startWithConfiguration(UXConfig.Builder("key1").build())
        val deadline = System.currentTimeMillis() + 20_000
        while ((store().sortedSessions().isEmpty() || front.get().window.callback !is WindowCallbackWrapper) &&
            System.currentTimeMillis() < deadline) {
            idle(); Thread.sleep(100)
        }
        backend.stop()
        return front
    }

    private fun tap(activity: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val now = SystemClock.uptimeMillis()
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        idle(50)
        activity.window.callback.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle(400)
    }

    /** A tag set before the start names the first screen; a fragment and a manual tag name the next ones. */
    @Test
    fun sessionScreensAreNamedByTagsAndFragments() {
        val controller = startSession(FragmentActivity::class.java) { UXCam.tagScreenName("Welcome") }
        assertEquals(listOf("Welcome"), names())
        controller.windowFocusChanged(true)
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, FullScreenFragment()).commitNow()
        idle(300)
        UXCam.tagScreenName("Checkout")
        assertEquals(listOf("Welcome", "/FullScreenFragment", "Checkout"), names())
    }

    /** A tap through the started session's window is recorded with its target view; one on a view marked to stop tracking is not. */
    @Test
    fun tapsThroughTheWindowReachTheTimeline() {
        val activity = startSession(FragmentActivity::class.java).get()
        assertTrue(activity.window.callback is WindowCallbackWrapper)
        val button = Button(activity).also { activity.setContentView(it) }
        idle()
        tap(activity, button)
        assertEquals(1, store().gestureEvents.size)
        assertTrue(store().gestureEvents[0].screenActionSnapshot.screenActionJson!!.contains("android.widget.Button"))
        UXCam.occludeSensitiveView(button, true)
        idle()
        tap(activity, button)
        assertEquals(1, store().gestureEvents.size)
    }

    /** A run of taps that the stop ends reaches the data file as a rage tap; a tag after the stop is not recorded. */
    @Test
    fun theStopEndsTheLastTapRunAndTagging() {
        val activity = startSession(FragmentActivity::class.java).get()
        val sessionId = SessionLifecycleManager.instance!!.stateFlow.value.sessionId()!!
        val button = Button(activity).also { activity.setContentView(it) }
        idle()
        repeat(3) { tap(activity, button) }
        UXCam.m()
        val data = File(util.FileHelper.sessionDirectory(sessionId), "data.txt")
        settle { SessionLifecycleManager.instance?.stateFlow?.value is IdleState && data.exists() }
        val screens = JSONObject(data.readText()).getJSONArray("screenTimeline")
        val gestures = (0 until screens.length()).flatMap { i -> screens.getJSONObject(i).getJSONArray("cor").let { c -> (0 until c.length()).map { c.getJSONArray(it) } } }
        // Each gesture's eighth entry marks it as part of a rage tap.
        assertEquals(listOf(1, 1, 1), gestures.map { it.getInt(7) })
        UXCam.tagScreenName("AfterStop")
        idle()
        assertEquals(emptyList<String>(), names())
    }

    /** Taps within the rage radius and time form a run; a run of three is recorded when the next tap ends it. */
    @Test
    fun rageTapsAreGroupedByRadiusAndTime() {
        val handler = GestureHandler(bc.ViewInspector(app.support.SdkUtils(0)), ViewFinder())
        handler.touchBuffer = RageTapTracker(3, 0.5f, 50)
        fun tapAt(time: Float, x: Int) = handler.appendToBuffer(TapEvent(0, time, x, 100, x, 100, 0L))
        tapAt(0.0f, 100); tapAt(0.3f, 120); tapAt(0.6f, 100)
        tapAt(0.7f, 300)
        assertEquals(listOf(3), store().logEvents.map { it.taps.size })
        tapAt(0.8f, 300); tapAt(1.4f, 300); tapAt(1.5f, 300)
        tapAt(1.6f, 600)
        assertEquals(1, store().logEvents.size)
    }

    /** A tag made without a session waits for it, and wins over the automatic name; a stored name serves one screen only. */
    @Test
    fun manualTagsWinOverAutomaticNames() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val coordinator = ServiceContainer.getInstance().getScreenTaggingCoordinator()
        val repository = ServiceContainer.getInstance().getSessionRepository()
        UXCam.tagScreenName("Early")
        coordinator.preSessionBuffer.addOrReplace(PendingTag(WeakReference(activity), ScreenChangeSource.AUTO, TagSource.LIFECYCLE, null, null, null))
        repository.sessionActive.set(true)
        coordinator.startNewSession(null, 0L, 1000L)
        assertEquals(listOf("Early"), names())
        repository.sessionActive.set(false)
        coordinator.tagScreen(activity, ScreenChangeSource.MANUAL, TagSource.SERVICE_HANDLER, "Cart", null)
        repository.sessionActive.set(true)
        coordinator.triggerAutoTag(activity, TagSource.LIFECYCLE)
        coordinator.tagScreen(activity, ScreenChangeSource.MANUAL, TagSource.SERVICE_HANDLER, "Pay", null)
        assertEquals(listOf("Early", "Cart", "Pay"), names())
    }
}
