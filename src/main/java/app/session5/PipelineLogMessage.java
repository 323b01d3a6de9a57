/*
 * Builds a fixed log text picked by an integer type. Types 0 through 24 each map to one message
 * about session cancel, window callbacks, the muxer, batch upload, frame sources, encoder release
 * or crash recovery. Every other value gives the upload-flow message about an empty local session
 * ID.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import java.util.concurrent.atomic.AtomicReference;

public final class PipelineLogMessage implements LogMessage {
	public final int type;

	/**
	 * The type is not range-checked: a value outside 0 to 24 falls through to the default text
	 * rather than failing.
	 */
	public PipelineLogMessage(int type) {
		this.type = type;
	}

	@Override
	public final String build() {
		switch (this.type) {
			case 0:
				return "cancel session deleted from preference";
			case 1:
				return "CRITICAL: UXWindowCallback has null UXCamActivityData despite phase gating. This indicates initialization ordering bug.";
			case 2:
				// Types 2 and 3 both cover a null muxer, 2 during a format change and 3 when a
				// sample is discarded.
				return "Muxer is null during format change, skipping";
			case 3:
				return "Muxer is null, discarding sample";
			case 4:
				// Types 4 to 10 are batch-upload messages, running from a missing context or key
				// through duplicate requests to start, sorting and completion.
				return "[BATCH-UPLOAD] Cannot re-verify: no application context";
			case 5:
				return "[BATCH-UPLOAD] Cannot re-verify: no app key";
			case 6:
				return "[BATCH-UPLOAD] Unable to decrement offline counter: context null";
			case 7:
				return "[BATCH-UPLOAD] Batch upload already in progress, skipping duplicate request";
			case 8:
				return "[BATCH-UPLOAD] Starting batch processing";
			case 9:
				return "[BATCH-UPLOAD] Sorted sessions by recency (most recent first)";
			case 10:
				return "[BATCH-UPLOAD] Batch processing complete";
			case 11:
				return "uxcam_push_notificationUXCamData is not available so this intent will be ignored.";
			case 12:
				return "RootViewsFinder: Unable to resolve global WindowManager";
			case 13:
				return "r3we have entered in the interceptor. ";
			case 14:
				// Types 14 to 16 give the window callback install outcomes: missing activity data,
				// success, and deferral until the detectors exist.
				return "CRITICAL: UXCamActivityData is null from repository during window callback install. Sequencing bug.";
			case 15:
				return "Installed UXWindowCallback for Window with valid activity data and ready detectors";
			case 16:
				return "Gesture detectors not yet initialized - deferring window callback install. Will retry on next screen setup.";
			case 17:
				// Types 17 and 23 both fall back to BitmapFrameSource, 17 after a creation failure
				// and 23 when pipeline parts are absent.
				return "Failed to create QueueBackedFrameSource, falling back to BitmapFrameSource";
			case 18:
				// Types 18, 19 and 21 report errors raised while releasing the encoder or the
				// scheduler.
				return "Error stopping encoder during release";
			case 19:
				return "Error releasing encoder";
			case 20:
				return "Video encoding failed after successful preparation, marking as no video";
			case 21:
				return "Error stopping scheduler during release";
			case 22:
				return "[VIDEO_CONFIG] Using legacy SettingsData-based config (no SessionContext or VideoConfig)";
			case 23:
				return "Pipeline components not available, falling back to BitmapFrameSource";
			case 24:
				return "[CRASH-RECOVERY] BUG: Recovery state has null/empty sessionId";
			default:
				AtomicReference instanceRef = RecordingServiceHolder.instanceRef;
				return "[UPLOAD-FLOW] BUG: onVideoProcessingComplete called with null/empty localSessionId";
		}
	}
}
