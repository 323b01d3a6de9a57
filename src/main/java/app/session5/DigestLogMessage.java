package app.session5;

import com.uxcam.screenaction.log.LogMessage;

/** An MD5 digest that could not be taken: the file could not be opened (kind 2) or MD5 is missing (kind 3). */
public final class DigestLogMessage implements LogMessage {
    public final Exception exception;
    public final int kind;

    public DigestLogMessage(Exception exception, int kind) {
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 2:
                return "Exception while getting FileInputStream: " + this.exception;
            default:
                return "Exception while getting digest: " + this.exception;
        }
    }
}
