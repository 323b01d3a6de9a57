package callbacks

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.session5.ScreenTaggingCoordinator
import app.session5.TagSource

/** The fragment callbacks the activity trackers register: a resumed fragment re-tags its activity's screen. */
class FragmentLifecycleTracker(private val screenTracker: ScreenTaggingCoordinator) :
    FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        val activity = f.activity ?: return
        screenTracker.triggerAutoTag(activity, TagSource.LIFECYCLE)
    }
}
