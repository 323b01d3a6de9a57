/*
 * An immutable value describing one session: its two ids, file, size, crash and video status, and
 * folder. Equality, hashing and the text form are all built from all seven fields.
 */
package app.session5;

import java.io.File;

/**
 * Data class representing a session's files and status
 */
public final class SessionData {
    // Primary session identifiers
    public final String localSessionId;   // Local generated session ID
    public final String backendSessionId; // Backend-assigned session ID

    // File information
    public final java.io.File file;
    public final long fileSize;

    // Session status
    public final boolean isCrashed;
    public final boolean hasVideo;

    public final java.io.File sessionFolder;

    public SessionData(String localSessionId, String backendSessionId, File file, long fileSize, boolean isCrashed, boolean hasVideo, File sessionFolder) {
        this.localSessionId = localSessionId;
        this.backendSessionId = backendSessionId;
        this.file = file;
        this.fileSize = fileSize;
        this.isCrashed = isCrashed;
        this.hasVideo = hasVideo;
        this.sessionFolder = sessionFolder;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Requires exactly the same class. Objects.equals lets any of the reference fields be
        // null, and two nulls count as equal.
        if (other != null && SessionData.class == other.getClass()) {
            SessionData that = (SessionData) other;
            return this.fileSize == that.fileSize && this.isCrashed == that.isCrashed && this.hasVideo == that.hasVideo && java.util.Objects.equals(this.localSessionId, that.localSessionId) && java.util.Objects.equals(this.backendSessionId, that.backendSessionId) && java.util.Objects.equals(this.file, that.file) && java.util.Objects.equals(this.sessionFolder, that.sessionFolder);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        // Hashes the same seven fields that equals compares, so equal instances share a hash code.
        // fileSize and the two booleans are boxed for Objects.hash.
        return java.util.Objects.hash(this.localSessionId, this.backendSessionId, this.file, this.fileSize, this.isCrashed, this.hasVideo, this.sessionFolder);
    }

    @Override
    public final String toString() {
        // Both ids are wrapped in single quotes, so a null id prints as 'null'. The File fields
        // print through File.toString, which gives the path.
        return "SessionData{localSessionId='" + this.localSessionId + '\'' + ", backendSessionId='" + this.backendSessionId + '\'' + ", file=" + this.file + ", fileSize=" + this.fileSize + ", isCrashed=" + this.isCrashed + ", hasVideo=" + this.hasVideo + ", sessionFolder=" + this.sessionFolder + '}';
    }
}
