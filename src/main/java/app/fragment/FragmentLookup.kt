package app.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** The child fragment manager of a fragment, or null while the fragment is not added to a host. */
object FragmentLookup {
    @JvmStatic
    fun lookupHolder(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.childFragmentManager else null
}
