/*
 * Immutable record of one session's video. It holds the local and backend session IDs, the file,
 * its size, the encryption flag and the session folder, and its equality, hashing and text all
 * cover these six fields.
 */
package app.session5;

import java.io.File;
import java.util.Objects;

public final class VideoData {
	public final String localSessionId;
	public final String backendSessionId;
	public final File file;
	public final long fileSize;
	public final boolean isEncrypted;
	public final File sessionFolder;

	public VideoData(String localSessionId, String backendSessionId, File file, long fileSize, boolean isEncrypted, File sessionFolder) {
		this.localSessionId = localSessionId;
		this.backendSessionId = backendSessionId;
		this.file = file;
		this.fileSize = fileSize;
		this.isEncrypted = isEncrypted;
		this.sessionFolder = sessionFolder;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// VideoData is final, so this exact class check accepts the same objects as instanceof.
		if (obj == null || VideoData.class != obj.getClass()) {
			return false;
		}
		VideoData videoData = (VideoData) obj;
		// The primitive fields are compared first, then the object fields with Objects.equals, so
		// two null IDs, files or folders count as equal.
		return this.fileSize == videoData.fileSize && this.isEncrypted == videoData.isEncrypted && Objects.equals(this.localSessionId, videoData.localSessionId) && Objects.equals(this.backendSessionId, videoData.backendSessionId) && Objects.equals(this.file, videoData.file) && Objects.equals(this.sessionFolder, videoData.sessionFolder);
	}

	@Override
	public final int hashCode() {
		// Hashes the same six fields that equals compares, so equal instances get equal hash
		// codes.
		return Objects.hash(this.localSessionId, this.backendSessionId, this.file, Long.valueOf(this.fileSize), Boolean.valueOf(this.isEncrypted), this.sessionFolder);
	}

	@Override
	public final String toString() {
		// Null values print as null, and the IDs are wrapped in single quotes, for example
		// localSessionId='null'.
		return "VideoData{localSessionId='" + this.localSessionId + "', backendSessionId='" + this.backendSessionId + "', file=" + this.file + ", fileSize=" + this.fileSize + ", isEncrypted=" + this.isEncrypted + ", sessionFolder=" + this.sessionFolder + "}";
	}
}
