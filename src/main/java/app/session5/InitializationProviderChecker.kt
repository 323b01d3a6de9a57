/*
 * Reports whether the app's own manifest declares the androidx.startup InitializationProvider with
 * the ProcessLifecycleInitializer key in its meta-data. Only a provider with both gives true.
 */
package app.session5

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

class InitializationProviderChecker : Function1<Context, Boolean> {

    override fun invoke(context: Context): Boolean {
        return try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val flags = PackageManager.GET_PROVIDERS
            val packageInfo = packageManager.getPackageInfo(packageName, flags)
            val providers = packageInfo.providers

            // If providers is null, or none has that exact name, the result is false. The lazy
            // sequence stops at the first matching provider whose meta-data holds the key.
            providers?.asSequence()
                ?.filter { it.name == "androidx.startup.InitializationProvider" }
                ?.any { providerInfo ->
                    val infoFlags = PackageManager.GET_META_DATA
                    val component = ComponentName(packageName, providerInfo.name)
                    // getProviderInfo can also throw NameNotFoundException, and the same catch
                    // turns that into false. Any other exception propagates.
                    val info = packageManager.getProviderInfo(component, infoFlags)
                    val metaData = info.metaData
                    metaData?.containsKey("androidx.lifecycle.ProcessLifecycleInitializer") ?: false
                } ?: false

        } catch (e: PackageManager.NameNotFoundException) {
            // If we can't find the package, return false
            false
        }
    }
}
