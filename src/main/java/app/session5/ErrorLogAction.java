package app.session5;

import com.uxcam.screenaction.log.LogMessage;

/** The MP4 muxer could not be stopped (kind 0) or released (kind 1). */
public final class ErrorLogAction implements LogMessage {
    public final int kind;
    public final Exception exception;

    public ErrorLogAction(int kind, Exception exception) {
        this.kind = kind;
        this.exception = exception;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return "Failed to stop MediaMuxer: " + this.exception;
            default:
                return "Failed to release MediaMuxer: " + this.exception;
        }
    }
}
