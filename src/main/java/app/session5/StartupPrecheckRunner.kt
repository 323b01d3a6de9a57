package app.session5

import android.content.Context
import app.tasks.DispatchTask
import java.util.concurrent.atomic.AtomicReference

data class StartupPrecheckResult(
    val isInitializationProviderAvailable: Boolean,
    val isProcessLifecycleSupported: Boolean
)

/**
 * Checks once whether the host's manifest carries the startup provider with the process
 * lifecycle initializer and whether process lifecycle is supported; the first result is kept.
 */
object StartupPrecheckRunner {
    val precheckResult = AtomicReference<StartupPrecheckResult?>(null)
    val result get() = precheckResult
    val providerCheck: Any = InitializationProviderChecker()
    val lifecycleCheck: Any = ProcessLifecycleSupportCheck()

    fun initialize(context: Context) {
        if (precheckResult.get() == null) {
            DispatchTask(this, 25, context).run()
        }
    }
}
