/*
 * Registers one activity lifecycle counter with the Application at most once per process. A shared
 * lock and a volatile flag guard the registration. The outcome is logged through the verbose
 * logger only when both verbose and debug output are on.
 */
package app.session5;

import android.app.Application;

import com.uxcam.screenaction.log.Verbose;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ForegroundTrackerRegistry {
    public static volatile boolean registered;
    public static volatile boolean started;
    public static final Object lock = new Object();
    public static final AtomicInteger counter = new AtomicInteger(0);
    public static final CopyOnWriteArrayList<ActivityCounterHolder> listeners = new CopyOnWriteArrayList<>();

    public static void registerTracker(Application application) {
        // Callers are serialized on lock, so two threads cannot both register. Any call after a
        // successful one only logs and returns.
        synchronized (ForegroundTrackerRegistry.lock) {
            if (registered) {
                Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
                Verbose.LogLevel level = Verbose.LogLevel.DEBUG;
                String message = "Already registered, skipping";
                // Logging runs only when both switches are on. Any exception it throws is printed
                // and swallowed, so it cannot block the early return.
                if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                    try {
                        Verbose.Companion.logInternal(message, level, tag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // registered is set only after this call returns. If registration throws, the flag
            // stays false and a later call tries again.
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleCounter());
            registered = true;

            Verbose.LogTag tag = Verbose.LogTag.DEFAULT;
            Verbose.LogLevel level = Verbose.LogLevel.DEBUG;
            String message = "ForegroundStateTracker registered successfully";
            // Same guard as above. A logging failure here does not undo the registration already
            // made.
            if (Verbose.verboseEnabled && Verbose.debugEnabled) {
                try {
                    Verbose.Companion.logInternal(message, level, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
