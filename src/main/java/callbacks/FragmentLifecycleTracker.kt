package callbacks

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.runtime.FragmentCaptureTask
import app.session5.JsonPayloadBuilder
import app.session5.ScreenTaggingCoordinator
import app.session5.ServiceContainer
import app.tasks.DispatchTask

/**
 * The fragment callbacks the activity trackers register: once a fragment's view is laid out, the
 * fragment-state saver names the screen from the visible fragment; a destroyed fragment goes to it too.
 */
class FragmentLifecycleTracker(private val screenTracker: ScreenTaggingCoordinator) :
    FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
        val task = FragmentCaptureTask(JsonPayloadBuilder())
        task.fragment = f
        task.inProgress = true
        v.post(DispatchTask(task, 23, fm))
    }

    override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
        ServiceContainer.getInstance().fragmentStateSaver().onFragmentDestroyed(fm, f)
    }
}
