/*
 * Formats available and required disk space into one log line.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

public final class InsufficientDiskLog implements LogMessage {

    /**
     * Both values are logged as raw byte counts with no unit scaling, so 2 GiB appears as
     * 2147483648.
     */
    public final long availableBytes;

    public final long requiredBytes;

    public InsufficientDiskLog(long availableBytes, long requiredBytes) {
        this.availableBytes = availableBytes;
        this.requiredBytes = requiredBytes;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        final StringBuilder sb = new StringBuilder("Insufficient disk space. Available: ");
        sb.append(this.availableBytes);
        sb.append(" bytes, Required: ");
        return TextFormat.concat(sb, this.requiredBytes, " bytes");
    }
}
