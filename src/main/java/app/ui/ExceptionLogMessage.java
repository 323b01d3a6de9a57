/*
 * Turns one caught exception into a log line chosen by a kind number, and formats it only when
 * build runs. Most kinds put a fixed prefix before the exception's message and fall back to its
 * toString when the message is null, so exceptions without a message still log their class. Kinds
 * 3, 15, 23, 27 and 28 and the default are built differently, as noted at each case. Several kinds
 * share the same prefix text, so two different kinds can produce identical lines.
 */
package app.ui;

import com.uxcam.screenaction.log.LogMessage;

public final class ExceptionLogMessage implements LogMessage {
    /**
     * Every branch except the default calls a method on this, so a null exception fails only when
     * build runs, and only for those kinds.
     */
    public final Exception exception;
    /**
     * Selects the branch in build: 0 to 28 each have their own text, and any other value, negative
     * ones included, takes the default.
     */
    public final int kind;

    /**
     * Takes the kind first and the exception second, the reverse of ContextLogMessage and
     * ThrowableLogMessage; nothing is formatted here.
     */
    public ExceptionLogMessage(int i, Exception exc) {
        this.kind = i;
        this.exception = exc;
    }

    @Override
    public final String build() {
        // Shared scratch variables that every prefix-plus-message branch overwrites before
        // reading, so no value carries over between kinds or calls.
        Object message;
        String str;
        // Each case starts a fresh StringBuilder, so calling build again gives the same text as
        // long as the exception's message has not changed.
        switch (this.kind) {
            case 0: {
                Exception e = this.exception;
                StringBuilder append = new StringBuilder().append("Manual pre-verification tag could not be applied immediately: ");
                message = e.getMessage();
                // Example: new IOException() has a null message, so str becomes
                // java.io.IOException and the line reads the prefix followed by that class name.
                str = message != null ? message.toString() : e.toString();
                return append.append(str).toString();
            }
            case 1: {
                Exception e = this.exception;
                StringBuilder sb1 = new StringBuilder().append("[SERVICE_STOP] Failed to finalize debug log: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb1.append(str).toString();
            }
            case 2: {
                Exception e = this.exception;
                StringBuilder sb2 = new StringBuilder().append("Failed to invalidate frame capture cache: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb2.append(str).toString();
            }
            case 3: {
                Exception e = this.exception;
                // Here the message comes first and the fixed text follows with no separator; a
                // null message appears as the text null.
                return e.getMessage() + "Video encoding failed";
            }
            case 4: {
                Exception e = this.exception;
                StringBuilder sb3 = new StringBuilder().append("Failed to stop controller: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb3.append(str).toString();
            }
            case 5: {
                Exception e = this.exception;
                StringBuilder sb4 = new StringBuilder().append("Failed to initialize screen tagging: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb4.append(str).toString();
            }
            case 6: {
                Exception e = this.exception;
                StringBuilder sb5 = new StringBuilder().append("SessionEpoch anchor failed; projected event times will be incorrect: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb5.append(str).toString();
            }
            case 7: {
                Exception e = this.exception;
                StringBuilder sb6 = new StringBuilder().append("Failed to begin coordinator session: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb6.append(str).toString();
            }
            case 8: {
                Exception e = this.exception;
                StringBuilder sb7 = new StringBuilder().append("Error in activity cleanup: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb7.append(str).toString();
            }
            case 9: {
                Exception e = this.exception;
                // Unlike the earlier cases, the prefix is passed to the StringBuilder constructor,
                // and TextFormat finishes the string.
                StringBuilder sb8 = new StringBuilder("Failed to close H264 writer: ");
                // Kinds 9, 10, 11 and 13 append the message (or toString) through
                // TextFormat.appendErrorMessage.
                return text.TextFormat.appendErrorMessage(e, sb8);
            }
            case 10: {
                Exception e = this.exception;
                StringBuilder sb9 = new StringBuilder("Failed to release MediaMetadataRetriever: ");
                return text.TextFormat.appendErrorMessage(e, sb9);
            }
            case 11: {
                Exception e = this.exception;
                StringBuilder sb10 = new StringBuilder("H264ToMp4Remuxer remux failed: ");
                return text.TextFormat.appendErrorMessage(e, sb10);
            }
            case 12: {
                Exception e = this.exception;
                // Formatted the same way as kinds 0 to 8: the prefix, then the message or
                // toString.
                StringBuilder sb11 = new StringBuilder("Failed to send current session screen video: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb11.append(str).toString();
            }
            case 13: {
                Exception e = this.exception;
                StringBuilder sb12 = new StringBuilder("Failed to close video sink: ");
                return text.TextFormat.appendErrorMessage(e, sb12);
            }
            case 14: {
                Exception e = this.exception;
                StringBuilder sb13 = new StringBuilder("Failed to finish encoding: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb13.append(str).toString();
            }
            case 15: {
                Exception e = this.exception;
                // Kinds 15, 23, 27 and 28 return the bare message, which is null when the
                // exception was created without one.
                return e.getMessage();
            }
            case 16: {
                Exception e = this.exception;
                StringBuilder sb14 = new StringBuilder("Failed to encode frame: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb14.append(str).toString();
            }
            case 17: {
                Exception e = this.exception;
                StringBuilder sb15 = new StringBuilder("Failed to stop GL encoder: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb15.append(str).toString();
            }
            case 18: {
                Exception e = this.exception;
                // Same prefix as kind 16; in the same way, kinds 13, 22 and 26 share one prefix,
                // and so do 21 and 24.
                StringBuilder sb16 = new StringBuilder("Failed to encode frame: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb16.append(str).toString();
            }
            case 19: {
                Exception e = this.exception;
                StringBuilder sb17 = new StringBuilder("Failed to prepare GL encoder: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb17.append(str).toString();
            }
            case 20: {
                Exception e = this.exception;
                StringBuilder sb18 = new StringBuilder("Failed to release input surface: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb18.append(str).toString();
            }
            case 21: {
                Exception e = this.exception;
                StringBuilder sb19 = new StringBuilder("Failed to release encoder: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb19.append(str).toString();
            }
            case 22: {
                Exception e = this.exception;
                StringBuilder sb20 = new StringBuilder("Failed to close video sink: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb20.append(str).toString();
            }
            case 23: {
                Exception e = this.exception;
                return e.getMessage();
            }
            case 24: {
                Exception e = this.exception;
                StringBuilder sb21 = new StringBuilder("Failed to release encoder: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb21.append(str).toString();
            }
            case 25: {
                Exception e = this.exception;
                StringBuilder sb22 = new StringBuilder("Failed to release surface: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb22.append(str).toString();
            }
            case 26: {
                Exception e = this.exception;
                StringBuilder sb23 = new StringBuilder("Failed to close video sink: ");
                message = e.getMessage();
                str = message != null ? message.toString() : e.toString();
                return sb23.append(str).toString();
            }
            case 27: {
                Exception e = this.exception;
                return e.getMessage();
            }
            case 28: {
                Exception e = this.exception;
                return e.getMessage();
            }
            default:
                // String concatenation calls the exception's toString, so the class name and
                // message come first; a null exception prints as null rather than failing.
                return this.exception + "Error forwarding window focus change to coordinator";
        }
    }
}
