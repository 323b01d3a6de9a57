package app.runtime

import android.app.Activity
import android.view.View
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {

    @Test
    fun kind3HandsTheWindowsDecorViewToThePreDrawRegistration() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var received: View? = null
        val registerPreDraw = Ref.ObjectRef<(View?) -> Unit>()
        registerPreDraw.element = { view -> received = view }

        TaskRunner(registerPreDraw, 3, activity.window, false).run()

        assertSame(activity.window.decorView, received)
    }
}
