/*
 * Sets up memory management at most once per process, and only when the unified_memory_management
 * flag is on. It reuses the shared memory callbacks, creating them if needed and registering them
 * with the application when one is available, then adds an error reporter built from the occlusion
 * capture budget. The initialized flag is checked before and inside the lock. A failed attempt is
 * logged and leaves the flag false, so a later call tries again.
 */
package app.session5

import android.app.Application
import occlusion.OcclusionManager
import util.FileUtils

internal object MemoryManagementInitializer : () -> Unit{
    override fun invoke() {
        val context = FileUtils.context()
        // The budget is read on every call, even after setup is done. A null context throws here,
        // outside the try block.
        val budget = OcclusionManager.getInstance().getCaptureBudget(context!!)
        // Double-checked so memory management is set up only once
        if (!HandlerHolder.initialized) {
            synchronized(HandlerHolder.lock) {
                if (!HandlerHolder.initialized && FeatureFlags.isEnabled("unified_memory_management")) {
                    try {
                        val app = context.applicationContext as? Application
                        val callbacks = if (app != null) {
                            MemoryCallbacks.instance ?: MemoryCallbacks().also {
                                MemoryCallbacks.instance = it
                                app.registerComponentCallbacks(it)
                            }
                        } else {
                            // Without an Application context, the callbacks are created and stored
                            // but never registered for system memory events.
                            MemoryCallbacks.instance ?: MemoryCallbacks().also { MemoryCallbacks.instance = it }
                        }

                        val errorReporter = MemoryErrorReporter(budget)
                        callbacks.listeners.addIfAbsent(errorReporter)
                        HandlerHolder.initialized = true
                        RecordingUtils.logInfo(
                            "[ #event# ]".replace("#event#", "DataFlowFeatureFacade"),
                            hashMapOf("site_of_error" to "DataFlowFeatureFacade",
                                "reason" to "Memory management initialized")
                        )
                    } catch (e: Exception) {
                        val errMessage = "Failed to initialize memory management: ${e.message}"
                        RecordingUtils.logError(
                            message = "[ #event# ]".replace("#event#", "DataFlowFeatureFacade"),
                            data = hashMapOf("site_of_error" to "DataFlowFeatureFacade",
                                "reason" to errMessage)
                        )
                    }
                }
            }
        }
    }
}
