/*
 * Log message reporting how many sessions a batch step found, with kind choosing the wording.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import java.util.ArrayList;

public final class SessionBatchLog implements LogMessage {
    public final int kind;
    public final ArrayList sessions;

    public SessionBatchLog(int kind, ArrayList sessions) {
        this.kind = kind;
        this.sessions = sessions;
    }

    @Override
    public final String build() {
        // Kind 0 reports pending sessions, 1 ready sessions and 2 legacy .usid sessions; any other
        // value reports a total. For example, a list of 3 with kind 1 gives "[BATCH-UPLOAD]
        // Uploading 3 ready sessions".
        switch (kind) {
            case 0:
                return "[BATCH-UPLOAD] Loaded " + sessions.size() + " pending sessions";
            case 1:
                return "[BATCH-UPLOAD] Uploading " + sessions.size() + " ready sessions";
            case 2:
                return "[LEGACY] Loaded " + sessions.size() + " legacy .usid sessions";
            default:
                return "[BATCH-UPLOAD] Loaded " + sessions.size() + " sessions total";
        }
    }
}
