package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

/**
 * Type 0 reports a missing video and type 1 a found state; types 24 and 26 (with an exception)
 * report recovery preferences that could not be cleared or saved. Every other type reports a
 * failed remux.
 */
public final class CrashRecoveryLogMessage implements LogMessage {
	public final int type;
	public final VideoRecoveryState session;
	public final Exception exception;

	public CrashRecoveryLogMessage(VideoRecoveryState videoRecoveryState, int i) {
		this.type = i;
		this.session = videoRecoveryState;
		this.exception = null;
	}

	/** Kinds 24 (clearing) and 26 (saving): the recovery preferences could not be written. */
	public CrashRecoveryLogMessage(int i, Exception exc) {
		this.type = i;
		this.session = null;
		this.exception = exc;
	}

	@Override
	public final String build() {
		switch (this.type) {
			case 0:
				return "[CRASH-RECOVERY] Video file not found or empty for session: " + this.session.sessionId + " path=" + this.session.videoPath;
			case 1:
				StringBuilder sb = new StringBuilder("[CRASH-RECOVERY] Found video recovery state for session: ");
				VideoRecoveryState videoRecoveryState = this.session;
				// The age is measured when build runs. A state started 1500 ms earlier prints
				// "(age: 1500ms)".
				return TextFormat.concat(sb.append(videoRecoveryState.sessionId).append(" (age: "), System.currentTimeMillis() - videoRecoveryState.startTimeMs, "ms)");
			case 24:
				return "[CRASH-RECOVERY] Failed to clear video recovery state: " + this.exception;
			case 26:
				return "[CRASH-RECOVERY] Failed to save video recovery state: " + this.exception;
			default:
				return "[CRASH-RECOVERY] Remux failed for session: " + this.session.sessionId;
		}
	}
}
