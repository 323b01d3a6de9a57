/*
 * Builds a fixed log text picked by an integer type. The texts cover session stop, frame capture,
 * occlusion, video metadata, data file writes, SDK-side filters, H264 remuxing, the video sink and
 * encoder frames, and session cancellation. Type 4 is the only text built at call time, from the
 * session start realtime value.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import app.ui.ResultListener;

import java.util.concurrent.ExecutorService;

public final class SessionLogMessage2 implements LogMessage {
	public final int type;

	/**
	 * A type outside 0 to 28 returns the cancel-success text, so an unknown value reads as
	 * success.
	 */
	public SessionLogMessage2(int type) {
		this.type = type;
	}

	@Override
	public final String build() {
		switch (this.type) {
			case 0:
				ExecutorService executorService = SessionExecutor.EXECUTOR;
				return "Activity cleanup for session stop";
			case 1:
				return "[FRAME_CAPTURE] FrameSkipped=true Reason=NoActivity";
			case 2:
				return "BitmapFrameSource: Recording paused - skipping frame capture";
			case 3:
				return "Occlusion has been set on All Text Fields from Backend";
			case 4:
				// The realtime value is fetched each time build runs, so the text shows the value
				// at that moment.
				return "sessionStartRealtimeMs is " + ResultListener.getSessionStartRealtimeMs();
			case 5:
				return "Screen recording disabled for session; skipping video metadata lookup";
			case 6:
				return "Encrypted video stored as zip; duration metadata unavailable";
			case 7:
				return "Interrupted while retrying data file write";
			case 8:
				// Types 8 and 9 are the true and false outcomes of the video delete filter, and
				// types 15 and 16 do the same for session deletion.
				return "filter11: SDK SIDE VIDEO FILTER >> DELETE SCREEN VIDEO TRUE";
			case 9:
				return "filter11: SDK SIDE VIDEO FILTER >> DELETE SCREEN VIDEO FALSE";
			case 10:
				return "Interrupted while waiting to retry video duration read";
			case 11:
				return "Data file validation failed - file doesn't exist or is empty";
			case 12:
				return "filter11: No video file found to delete while ignoreScreenVideo is true";
			case 13:
				return "Exception in GenerateJSONFile -> createFile ";
			case 14:
				return "Skipping empty data file generation: local session ID unavailable";
			case 15:
				return "SDK SIDE SESSION FILTER >> DELETE SESSION TRUE";
			case 16:
				return "SDK SIDE SESSION FILTER >> DELETE SESSION FALSE";
			case 17:
				// Reading this static field makes sure H264Reader is initialized before the
				// message is returned.
				byte[] headerBytes = H264Reader.H264_MAGIC;
				return "H264 header not written yet, skipping sample";
			case 18:
				return "H264ToMp4Remuxer remux failed: unable to rename temp output";
			case 19:
				return "Skipping icon generation: local session ID unavailable";
			case 20:
				return "No video frames were encoded; treating session as data-only";
			case 21:
				return "Failed to finalize video sink";
			case 22:
				return "Video sink is null; skipping drainEncoder()";
			case 23:
				return "Failed to write output format to sink";
			case 24:
				// Types 24, 25 and 27 each explain why a frame or an encoded sample is dropped.
				return "Dropping frame with invalid presentation timestamp";
			case 25:
				return "Dropping frame after terminal stop anchor";
			case 26:
				return "Failed to unlock canvas after render error";
			case 27:
				return "Dropping encoded sample with no queued presentation timestamp";
			case 28:
				// Type 28 reports a failed cancel; the matching success text is the default
				// branch.
				return "Failed to Cancel Session";
			default:
				return "Successfully Cancelled Session";
		}
	}
}
