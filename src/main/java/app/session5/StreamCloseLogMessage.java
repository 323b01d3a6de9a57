package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import java.io.IOException;

/** A stream that could not be closed after it was read. */
public final class StreamCloseLogMessage implements LogMessage {
    public final IOException exception;
    public final int kind;

    public StreamCloseLogMessage(IOException exception, int kind) {
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public final String build() {
        return "Exception on closing MD5 input stream: " + this.exception;
    }
}
