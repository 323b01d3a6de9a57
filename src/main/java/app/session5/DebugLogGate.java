package app.session5;

import com.uxcam.screenaction.log.Verbose;

/** Whether the per-session debug log (UXCamDebugLog.log) is kept: only while debug logging is on. */
public final class DebugLogGate {
    public static boolean isDebugLogEnabled() {
        return Verbose.verboseEnabled && Verbose.debugEnabled;
    }
}
