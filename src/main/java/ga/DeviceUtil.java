package ga;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Device-info cache and the system readings behind it. */
public class DeviceUtil {
    public static volatile AutoStopRequest deviceInfo;
    public static final Object lock = new Object();
    /** Where an su binary or root manager sits on a rooted device. */
    public static final String[] rootPaths = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    /** A system property, or "fail" when it cannot be read. */
    public static String readProperty(Context context, String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "fail";
        }
    }

    /** MemTotal of /proc/meminfo in bytes, or -1. */
    public static long getTotalMemory() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            return parseMemValue(reader.readLine());
        } catch (IOException e) {
            return -1;
        }
    }

    public static String getRomId(Context context) {
        return Build.DISPLAY;
    }

    /** The value of a /proc/meminfo line such as "MemFree:  1024 kB", in bytes; 0 if it has none. */
    public static long parseMemValue(String line) {
        String digits = line == null ? "" : line.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits) * 1024;
    }
}
