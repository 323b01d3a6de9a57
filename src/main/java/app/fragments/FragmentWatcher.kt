package app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.Collections
import java.util.WeakHashMap

/**
 * The fragment managers that already got the SDK's fragment callbacks; held weakly, so a destroyed
 * activity's manager is not kept.
 */
class FragmentWatcher {
    val attachedManagers: MutableSet<FragmentManager> = Collections.newSetFromMap(WeakHashMap())

    companion object {
        /** The fragment's child manager, or null while the fragment is not attached to a host. */
        @JvmStatic
        fun findChildManager(fragment: Fragment): FragmentManager? =
            if (fragment.host == null) null else fragment.childFragmentManager

        /**
         * Called once the callbacks are registered on [fm]: a fragment already resumed missed its
         * onFragmentResumed, so its activity's screen is tagged now as the callback would have.
         */
        @JvmStatic
        fun attach(fm: FragmentManager) {
            val activity = fm.fragments.firstOrNull { it.isResumed }?.activity ?: return
            app.session5.ServiceContainer.instance.screenTracker().triggerAutoTag(activity, app.session5.TagSource.LIFECYCLE)
        }
    }
}
