/*
 * Maps a kind number and one string value to a log line, which is built only when build runs.
 * Kinds 0 to 5 pass the value to UXCam methods, and kind 9 returns it unchanged. Every other kind
 * passes it to TextFormat.concat together with fixed text. Some of those calls start with a
 * StringBuilder that already holds leading text and add trailing text after the value.
 */
package app.ui;

import com.uxcam.UXCam;
import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

public final class StringLogMessage implements LogMessage {
    public final String value;
    public final int kind;

    @Override
    public final String build() {
        // Kinds 16 and 17 produce the same text, as do 20 and 21; any kind above 27 or below 0
        // falls to the default.
        switch (kind) {
            case 0:
                return UXCam.j(value);
            case 1:
                return UXCam.h(value);
            case 2:
                return UXCam.f(value);
            case 3:
                return UXCam.o(value);
            case 4:
                return UXCam.c(value);
            case 5:
                return UXCam.H(value);
            case 6:
                return TextFormat.concat("[SERVICE_STOP] Debug log finalized for session: ", value);
            case 7:
                return TextFormat.concat("Occlusion has been set on ", value);
            case 8:
                return TextFormat.concat("Event loss detected: ", value);
            case 9:
                // Passes the value through untouched, so a null value makes build return null.
                return value;
            case 10:
                return TextFormat.concat("Video path is null for session: ", value);
            case 11:
                return TextFormat.concat("Video directory does not exist or is not a directory: ", value);
            case 12:
                return "r3> we have a bunch of " + value;
            case 13:
                // Here the value is placed between two fixed pieces rather than after a single
                // prefix.
                return TextFormat.concat(new StringBuilder("[UPLOAD-FLOW] Session local="), value, " already cleaned up, skipping duplicate cleanup");
            case 14:
                return TextFormat.concat("Deleted session folder with no uploadable files ", value);
            case 15:
                return TextFormat.concat("Deleted empty session folder ", value);
            case 16:
                return TextFormat.concat(new StringBuilder(), value, " Unable to decrement offline counter: context null");
            case 17:
                return TextFormat.concat(new StringBuilder(), value, " Unable to decrement offline counter: context null");
            case 18:
                return TextFormat.concat("[VIDEO-RECOVERY] Skipping auto-encryption for non-MP4 video file: ", value);
            case 19:
                return TextFormat.concat(new StringBuilder("[CRASH-RECOVERY] Skipping recovery for current session: "), value, " (video still being recorded)");
            case 20:
                return TextFormat.concat("[UPLOAD-FLOW] Skipping cancelled session (registry): ", value);
            case 21:
                return TextFormat.concat("[UPLOAD-FLOW] Skipping cancelled session (registry): ", value);
            case 22:
                return TextFormat.concat("Failed to create state for recovered orphan session: ", value);
            case 23:
                return TextFormat.concat("Recovered orphan session: ", value);
            case 24:
                return TextFormat.concat("[STATE-MANAGER] Hydrated session from manifest: ", value);
            case 25:
                return TextFormat.concat("[STATE-MANAGER] Backend sessionId saved: ", value);
            case 26:
                return TextFormat.concat("[STATE-MANAGER] Created offline session: ", value);
            case 27:
                return TextFormat.concat("Failed to commit video recovery state for session ", value);
            default:
                // Reached by kind 28 and by every out-of-range kind, so a mistyped kind still
                // yields this crash-recovery text.
                return TextFormat.concat("[CRASH-RECOVERY] Encrypted file missing after recovery for session: ", value);
        }
    }

    /**
     * Takes the value first and the kind second; the kind is stored unchecked.
     */
    public StringLogMessage(String str, int i) {
        this.kind = i;
        this.value = str;
    }
}
