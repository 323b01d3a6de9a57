/*
 * Checked exception for a skipped file upload. It carries a fixed reason string alongside its
 * fixed detail message.
 */
package app.session5;

public final class MobileDataRestrictedException extends Exception {

    public final String reason;

    public MobileDataRestrictedException() {
        super("File upload skipped: Mobile data restricted to text files only");
        this.reason = "Mobile data restricted to text files only";
    }
}
