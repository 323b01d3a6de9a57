/*
 * Value stating whether to upload, whether to send only text files, and the reason. Equality,
 * hashing and toString all use all three fields.
 */
package app.session5;

import text.TextFormat;

public final class UploadDecision {
    public final boolean shouldUpload;
    public final boolean textFilesOnly;
    public final String reason;

    public UploadDecision(String reason, boolean shouldUpload, boolean textFilesOnly) {
        this.shouldUpload = shouldUpload;
        this.textFilesOnly = textFilesOnly;
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UploadDecision d)) return false;
        // reason is dereferenced directly here and in hashCode, so it must be non-null for either
        // method to work.
        return shouldUpload == d.shouldUpload
                && textFilesOnly == d.textFilesOnly
                && reason.equals(d.reason);
    }

    @Override
    public final int hashCode() {
        int hash = AppComponents.hashBoolean(Boolean.hashCode(shouldUpload) * 31, textFilesOnly);
        return reason.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The output looks like UploadDecision(shouldUpload=true, textFilesOnly=false,
        // reason=followed by the reason and a closing parenthesis.
        return TextFormat.concat(new StringBuilder("UploadDecision(shouldUpload=").append(shouldUpload)
                .append(", textFilesOnly=").append(textFilesOnly)
                .append(", reason="), reason, ')');
    }
}
