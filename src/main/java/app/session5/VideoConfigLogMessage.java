/*
 * Builds a video log text from a ScreenVideoController. Type 0 describes the session's video
 * config, and any other type reports the frame scheduler's frame rate.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

public final class VideoConfigLogMessage implements LogMessage {
	public final int type;
	public final ScreenVideoController session;

	public VideoConfigLogMessage(ScreenVideoController screenVideoController, int i) {
		this.type = i;
		this.session = screenVideoController;
	}

	@Override
	public final String build() {
		switch (this.type) {
			case 0:
				StringBuilder sb = new StringBuilder("[VIDEO_CONFIG] Using session-specific VideoConfig: quality=");
				ScreenVideoController screenVideoController = this.session;
				// Calls getSessionContext().getVideoConfig() for each value, so both the session
				// context and its config must be non-null for type 0.
				StringBuilder append = sb.append(screenVideoController.getSessionContext().getVideoConfig().quality).append(", ").append(screenVideoController.getSessionContext().getVideoConfig().width).append("x").append(screenVideoController.getSessionContext().getVideoConfig().height).append("@");
				int fps = (int) screenVideoController.getSessionContext().getVideoConfig().fps;
				// The fps is truncated and shown as at least 1, so 0.5 prints as 1fps. The bitrate
				// uses integer division, so 150000 prints as 150kbps.
				return append.append(fps < 1 ? 1 : fps).append("fps, ").append(screenVideoController.getSessionContext().getVideoConfig().bitrate / 1000).append("kbps").toString();
			default:
				return TextFormat.concat(new StringBuilder("Frame scheduler started at "), this.session.getFrameFeeder().getFrameRate(), " fps");
		}
	}
}
