package app.session5;

import com.uxcam.screenaction.log.LogMessage;

/** The MP4 muxer was already closed when a format (kind 2) or a sample (kind 3) came. */
public final class LogAction implements LogMessage {
    public final int kind;

    public LogAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 2:
                return "MediaMuxer is closed; output format ignored";
            default:
                return "MediaMuxer is closed; sample dropped";
        }
    }
}
