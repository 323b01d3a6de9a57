package app.recreation;

import android.os.IBinder;

import java.lang.reflect.Method;

/** The framework's stop-activity methods of ActivityThread, found by reflection (null when absent). */
public final class Recreator {
    public static final Method stopActivity3Params = find(IBinder.class, boolean.class, String.class);
    public static final Method stopActivity2Params = find(IBinder.class, boolean.class);

    private Recreator() {
    }

    private static Method find(Class<?>... parameterTypes) {
        try {
            Method method = Class.forName("android.app.ActivityThread")
                    .getDeclaredMethod("performStopActivity", parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
