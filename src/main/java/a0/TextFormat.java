package a0;

import android.content.SharedPreferences;

/** Small string and preference helpers. */
public class TextFormat {
    public static void putString(SharedPreferences sp, String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /** prefix + type code + suffix, e.g. "MOBILE(13)". */
    public static String formatNetworkType(int type, String prefix, String suffix) {
        return prefix + type + suffix;
    }
}
