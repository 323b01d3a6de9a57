/*
 * Builds a log line for an IOException by choosing a fixed prefix from kind and appending the
 * error's text. H264Reader uses kind 0 when closing its file after a failed open.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

import java.io.IOException;

public final class FailureLogMessage implements LogMessage {
    public final int kind;
    public final IOException error;

    public FailureLogMessage(IOException exception, int kind) {
        this.kind = kind;
        this.error = exception;
    }

    @Override
    public final String build() {
        // Kind selects the prefix: 0 for reader close, 1 for the icon file, 2 for MD5 stream
        // close, and 3 or any other value for sample writes.
        switch (kind) {
            case 0: {
                StringBuilder builder = new StringBuilder("Failed to close H264 reader after init error: ");
                return TextFormat.appendErrorMessage(this.error, builder);
            }
            case 1: {
                StringBuilder builder = new StringBuilder("Failed to create icon file: ");
                Throwable error = this.error;
                // Kind 1 builds its text inline and falls back to toString() when the exception
                // has no message.
                return builder.append(error.getMessage() != null ? error.getMessage() : error.toString()).toString();
            }
            case 2:
                return TextFormat.appendErrorMessage(this.error, new StringBuilder("Exception on closing MD5 input stream: "));
            case 3: {
                StringBuilder builder = new StringBuilder("Failed to write sample to sink: ");
                return TextFormat.appendErrorMessage(this.error, builder);
            }
            default: {
                StringBuilder builder = new StringBuilder("Failed to write sample to sink: ");
                return TextFormat.appendErrorMessage(this.error, builder);
            }
        }
    }
}
