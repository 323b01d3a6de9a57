package app.session5;

import com.uxcam.screenaction.log.LogMessage;

/** A fixed log text of the video remux; kind 18: the temporary output could not be renamed. */
public final class SimpleLogMessage implements LogMessage {
    public final int kind;

    public SimpleLogMessage(int kind) {
        this.kind = kind;
    }

    @Override
    public final String build() {
        return "H264ToMp4Remuxer failed to rename the temporary file to the output file";
    }
}
