package app.session5

import androidx.fragment.app.Fragment

/**
 * Detects Navigation's NavHostFragment without a hard dependency on the Navigation library.
 */
internal object NavHostSupport {
    /**
     * Resolved once by reflection and null when Navigation is absent, so this object still loads
     * without the library.
     */
    private val navHostFragmentClass: Class<*>? = try {
        Class.forName("androidx.navigation.fragment.NavHostFragment")
    } catch (_: ClassNotFoundException) {
        null
    }

    fun isNavHostFragment(fragment: Fragment): Boolean {
        val navClass = navHostFragmentClass
        return if (navClass != null) {
            navClass.isInstance(fragment)
        } else {
            // Navigation is not on the classpath; match by simple class name.
            fragment.javaClass.simpleName == "NavHostFragment"
        }
    }
}
