package app.session5

import android.content.pm.ProviderInfo
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializationProviderCheckerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun declareProvider(withLifecycleInitializer: Boolean) {
        val provider = ProviderInfo().apply {
            name = "androidx.startup.InitializationProvider"
            packageName = context.packageName
            applicationInfo = context.applicationInfo
            authority = context.packageName + ".androidx-startup"
            metaData = Bundle().apply {
                if (withLifecycleInitializer) putString("androidx.lifecycle.ProcessLifecycleInitializer", "androidx.startup")
            }
        }
        shadowOf(context.packageManager).addOrUpdateProvider(provider)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).providers = arrayOf(provider)
    }

    @Test
    fun needsTheLifecycleInitializerInTheStartupProvidersMetadata() {
        val checker = InitializationProviderChecker()
        // The library manifest declares the startup provider with the lifecycle initializer.
        assertTrue(checker(context))
        declareProvider(withLifecycleInitializer = false)
        assertFalse(checker(context))
        declareProvider(withLifecycleInitializer = true)
        assertTrue(checker(context))
    }
}
