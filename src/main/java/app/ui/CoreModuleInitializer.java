/*
 * Runs one-time initialization of the SDK core module. Under a lock on the passed instance, it
 * checks the provider's static flag, initializes the sensor holder from the service container,
 * then sets the flag. Any Throwable, errors included, is caught and printed, and logged as a
 * warning when verbose debug logging is on. The flag is then left unset, so a later call tries
 * again.
 */
package app.ui;

import com.uxcam.UXCamContentProvider;
import com.uxcam.screenaction.log.Verbose;

import app.session5.ServiceContainer;

public final class CoreModuleInitializer {
    public static final void initialize(CoreModuleInitializer coreModuleInitializer) {
        // Locking on the argument serializes callers only if they all pass the same instance;
        // otherwise two threads could both see the flag unset.
        synchronized (coreModuleInitializer) {
            if (UXCamContentProvider.coreModuleInitialized) {
                return;
            }
            try {
                ServiceContainer.instanceHolder.getInstance().getSensorHolder().initialize();
                // The flag is set only after the sensor holder initialized without throwing.
                UXCamContentProvider.coreModuleInitialized = true;
                Verbose.LogTag logTag = Verbose.LogTag.DEFAULT;
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    // A failure in debug logging is caught here, so it cannot send a successful
                    // initialization into the failure branch.
                    try {
                        Verbose.Companion.logInternal("UXCamContentProvider CoreModule initialized successfully", Verbose.LogLevel.DEBUG, logTag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                Verbose.LogTag logTag2 = Verbose.LogTag.DEFAULT;
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal("UXCamContentProvider CoreModule initialization failed (" + th.getClass().getSimpleName() + ": " + th.getMessage() + "). SDK will continue with limited functionality.", Verbose.LogLevel.WARNING, logTag2);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                th.printStackTrace();
            }
        }
    }
}
