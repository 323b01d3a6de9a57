/*
 * Sends a warning event titled "[ Memory ]" that carries the error site and a reason. Because
 * reportError is static, it does not use the stored BitmapPool.
 */
package app.session5;

import com.uxcam.screenshot.capture.BitmapPool;

import java.util.HashMap;

public final class MemoryErrorReporter {
    public final BitmapPool screenCapturer;

    public MemoryErrorReporter(BitmapPool screenCapturer) {
        this.screenCapturer = screenCapturer;
    }

    public static void reportError(String reason) {
        HashMap map = new HashMap<>();
        String title = "[ #event# ]".replace("#event#", "Memory");
        map.put("site_of_error", "ResourcePoolMemoryController");
        map.put("reason", reason);
        RecordingUtils.logWarning(title, map);
    }
}
