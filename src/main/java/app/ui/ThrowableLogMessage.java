/*
 * Holds a Throwable and a kind number and builds the log text on demand. Kinds 0 to 2 pass the
 * throwable to UXCam methods, kind 3 adds a fixed prefix, and every other kind takes the default.
 */
package app.ui;

import com.uxcam.UXCam;
import com.uxcam.screenaction.log.LogMessage;

public final class ThrowableLogMessage implements LogMessage {
    public final Throwable throwable;
    public final int kind;

    public ThrowableLogMessage(Throwable throwable, int i) {
        this.kind = i;
        this.throwable = throwable;
    }

    @Override
    public final String build() {
        switch (kind) {
            case 0:
                return UXCam.r(throwable);
            case 1:
                return UXCam.I(throwable);
            case 2:
                return UXCam.t(throwable);
            case 3: {
                Throwable th = this.throwable;
                StringBuilder append = new StringBuilder().append("Failed to build screen action snapshot: ");
                // A null message falls back to toString; for example, a bare NullPointerException
                // logs its class name after the prefix.
                return append.append(th.getMessage() != null ? th.getMessage() : th.toString()).toString();
            }
            default: {
                Throwable th = this.throwable;
                // The message is concatenated directly, so a throwable without a message gives the
                // prefix followed by null.
                return "AI text occlusion fallback is missing: " + th.getMessage();
            }
        }
    }
}
