// Stand-in for androidx.media3.common.util.Log (AndroidX Media3, not served here): the error call.
package androidx.media3.common.util;

public final class Log {
    private Log() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
