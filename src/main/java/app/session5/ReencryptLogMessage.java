/*
 * Builds one of three file-related log texts for a session. Type 0 notes a crash-recovery
 * re-encryption with the file's path and length. Types 1 and 2 note an upload-flow correction of
 * the encryption flag: type 1 sets it to false, and any other value sets it to true.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import java.io.File;

public final class ReencryptLogMessage implements LogMessage {
	public final int type;
	public final File file;
	public final String sessionId;

	/**
	 * The two-argument constructor always selects type 0.
	 */
	public ReencryptLogMessage(File file, String str) {
		this.type = 0;
		this.sessionId = str;
		this.file = file;
	}

	@Override
	public final String build() {
		switch (this.type) {
			case 0:
				// The file length is read when the message is built, so it reports 0 if the file
				// no longer exists.
				return "[CRASH-RECOVERY] Re-encrypted video for crashed session: " + this.sessionId + " path=" + this.file.getAbsolutePath() + " size=" + this.file.length();
			case 1:
				return "[UPLOAD-FLOW] BUG: isEncrypted=true but file is " + this.file.getName() + " for session " + this.sessionId + ". Correcting to isEncrypted=false.";
			default:
				return "[UPLOAD-FLOW] BUG: isEncrypted=false but file is " + this.file.getName() + " for session " + this.sessionId + ". Correcting to isEncrypted=true.";
		}
	}

	public ReencryptLogMessage(File file, String str, int i) {
		this.type = i;
		this.file = file;
		this.sessionId = str;
	}
}
