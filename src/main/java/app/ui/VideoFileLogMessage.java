/*
 * Builds one log line about a session file: video encoding, manifest creation, renames and
 * deletes, data file size, folder cleanup or video recovery. An integer kind given at construction
 * selects the message, and any kind outside 0 to 11 yields the backend-session-ID read failure.
 */
package app.ui;

import com.uxcam.screenaction.log.LogMessage;

import java.io.File;

public final class VideoFileLogMessage implements LogMessage {
    public final int kind;
    public final File file;

    /**
     * The kind only selects a message in build; the file is not touched until build runs.
     */
    public VideoFileLogMessage(File file2, int i) {
        this.kind = i;
        this.file = file2;
    }

    @Override
    public final String build() {
        switch (this.kind) {
            case 0:
                return "Video encoding complete: " + this.file.getAbsolutePath();
            case 1:
                return "Failed to create manifest directory: " + this.file.getAbsolutePath();
            case 2:
                return "Unable to delete existing manifest: " + this.file.getAbsolutePath();
            case 3:
                return "Temp manifest " + this.file.getAbsolutePath() + " missing after rename attempt; assuming success";
            case 4:
                return "Failed to delete temp manifest: " + this.file.getAbsolutePath();
            case 5:
                return "Failed to delete manifest: " + this.file.getAbsolutePath();
            case 6:
                // The size is read from disk when the message is built, not when it is
                // constructed, so it reflects the file at logging time. File.length gives 0 for a
                // missing file.
                return "Data file written successfully. Size: " + this.file.length() + " bytes";
            case 7:
                // The size is read at build time, as for kind 6; this class does not define what
                // counts as small.
                return "Data file seems suspiciously small: " + this.file.length() + " bytes";
            case 8:
                return "Preserving session debug log file, cleaned other artifacts: " + this.file.getAbsolutePath();
            case 9:
                return "Deleted session folder: " + this.file.getAbsolutePath();
            case 10:
                // Uses getPath rather than the absolute path, so a relative file is logged as it
                // was given.
                return "Deleted file: " + this.file.getPath();
            case 11:
                // Only the file name is logged here, not its directory.
                return "[VIDEO-RECOVERY] Encrypted file missing after encrypting " + this.file.getName();
            default:
                return "Failed to read backend session ID from disk for folder: " + this.file.getAbsolutePath();
        }
    }
}
