/*
 * Builds one of several log texts. kind chooses both the wording and the type that payload is cast
 * to, and the cast happens only when build runs.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import ec.ViewState;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;

/**
 * Log message whose text is chosen by {@code kind} and built from {@code payload}.
 */
public final class DiagnosticMessage implements LogMessage {
    public final int kind;
    public final Object payload;

    /**
     * Arguments come as payload then kind, the reverse of the field order.
     */
    public DiagnosticMessage(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public String build() {
        // kind 4, and any value outside 0 to 6, reaches the default branch and is read as a
        // ViewState. A payload of the wrong type for its kind throws ClassCastException here in
        // build, not in the constructor.
        switch (this.kind) {
            case 0:
                // A null Float is printed as the text null by string concatenation.
                return "Video duration metadata: " + ((Float) this.payload);

            case 1:
                // Only the first file in the array is reported. An empty array throws
                // ArrayIndexOutOfBoundsException.
                return "filter11: deleted file " + ((File[]) this.payload)[0].getAbsolutePath();

            case 2:
                return "Exception while getting FileInputStream: " + ((FileNotFoundException) this.payload).getMessage();

            case 3:
                return "Exception while getting digest: " + ((NoSuchAlgorithmException) this.payload).getMessage();

            case 5:
                return "[VIDEO_START] " + ((IllegalArgumentException) this.payload).getMessage();

            case 6:
                StringBuilder sb = new StringBuilder("Writing MP4 header and finalizing video file: ");
                // The payload must be an mp4.Mp4FileWriter whose outputFile holds a File, since
                // both casts are unchecked until this line.
                sb.append(((File) ((mp4.Mp4FileWriter) this.payload).outputFile).getAbsolutePath());
                return sb.toString();

            case 4:
            default:
                ViewState viewState = (ViewState) this.payload;
                return "Screen action " + viewState.actionName + ", " + viewState.viewName;
        }
    }
}
