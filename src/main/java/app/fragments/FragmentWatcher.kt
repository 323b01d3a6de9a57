package app.fragments

import androidx.fragment.app.FragmentManager
import java.util.Collections
import java.util.WeakHashMap

/**
 * The fragment managers that already got the SDK's fragment callbacks; held weakly, so a destroyed
 * activity's manager is not kept.
 */
class FragmentWatcher {
    val attachedManagers: MutableSet<FragmentManager> = Collections.newSetFromMap(WeakHashMap())
}
