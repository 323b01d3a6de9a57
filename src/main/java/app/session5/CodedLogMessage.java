package app.session5;

import com.uxcam.screenaction.log.LogMessage;

/** Fixed log text chosen by code. */
public final class CodedLogMessage implements LogMessage {
    public final int code;

    public CodedLogMessage(int code) {
        this.code = code;
    }

    @Override
    public String build() {
        if (code == 17) {
            return "Sample dropped: written before the video header";
        }
        return "Video writer message " + code;
    }
}
