/*
 * Builds a log line about an upload-flow failure on a session folder. The constructor used picks
 * the message: one reports an exception while reading the backend session ID, and the other
 * reports a failed manifest read.
 */
package app.ui;

import com.uxcam.screenaction.log.LogMessage;

import java.io.File;

public final class BackendSessionLogMessage implements LogMessage {
    public final int kind;
    public final File folder;
    public final Exception error;

    public BackendSessionLogMessage(File file, Exception exc) {
        this.kind = 0;
        this.folder = file;
        this.error = exc;
    }

    /**
     * Takes the same arguments as the other constructor in swapped order and selects kind 1.
     * Argument order is the only way callers choose which message is built.
     */
    public BackendSessionLogMessage(Exception exc, File file) {
        this.kind = 1;
        this.error = exc;
        this.folder = file;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                StringBuilder builder = new StringBuilder("[UPLOAD-FLOW] Exception reading backend session ID from disk for folder: ");
                builder.append(this.folder.getAbsolutePath());
                builder.append(" - ");
                Exception exc = this.error;
                // Falls back to toString when the exception has no message, so a message-less
                // exception still shows its class name instead of "null".
                builder.append(exc.getMessage() != null ? exc.getMessage() : exc.toString());
                return builder.toString();
            default:
                return "" + this.error + " Failed to read manifest: " + this.folder.getAbsolutePath();
        }
    }
}
