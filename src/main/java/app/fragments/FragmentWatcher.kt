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
        /** The fragment's child manager, or null while it is not attached to a host. */
        @JvmStatic
        fun getChildFragmentManagerOrNull(fragment: Fragment): FragmentManager? =
            try { fragment.childFragmentManager } catch (e: IllegalStateException) { null }
    }
}
