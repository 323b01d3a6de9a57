/*
 * A log message whose text is built on demand from loosely typed fields chosen by kind. Kind 0
 * reports a finished encode with the encoder's frame count, a size in bytes and the output file's
 * absolute path. Any other kind reports a scheduled session retry with the session id, the delay
 * in milliseconds and the record's failure count.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import java.io.File;

import text.TextFormat;

public final class SessionLogMessage implements LogMessage {
    public final int kind;
    /**
     * subject and detail are cast at build time to the types the kind expects, so a mismatched
     * object makes build throw ClassCastException.
     */
    public final Object subject;
    public final long longValue;
    public final Object detail;

    public SessionLogMessage(Object obj, long j, Object obj2, int i) {
        this.kind = i;
        this.subject = obj;
        this.longValue = j;
        this.detail = obj2;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        switch (this.kind) {
            case 0:
                return "JCodec encoding finished - frames=" + ((VideoEncoder) this.subject).frameCount.get() + ", fileSize=" + this.longValue + " bytes, file="
                        + ((File) this.detail).getAbsolutePath();
            default:
                return TextFormat.concat(new StringBuilder("Scheduled retry for session ").append((String) this.subject).append(" in ")
                        .append(this.longValue).append(" ms (failures="), ((SessionRecord) this.detail).retryCount, ")");
        }
    }
}
