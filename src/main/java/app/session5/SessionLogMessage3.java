/*
 * Log message whose text depends on type. Type 0 builds an offline-session line; any other type
 * builds an upload-flow line saying the session got no upload tokens.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

public final class SessionLogMessage3 implements LogMessage {
    public final String message;
    public final int type;

    public SessionLogMessage3(String message, int type) {
        this.type = type;
        this.message = message;
    }

    public String build() {
        switch (this.type) {
            case 0 -> {
                return text.TextFormat.concat("[OFFLINE-SESSION] Created offline session state: ", this.message);
            }
            default -> {
                // In this branch, message serves as the session id inside the text.
                return "[UPLOAD-FLOW] Session " + this.message + " cannot be uploaded (no tokens from backend): " + "Backend verification succeeded but did not provide upload tokens (session may be too old or rejected by policy) - cleaning up";
            }
        }
    }
}
