/*
 * Mutable video encoding settings with defaults of bitrate 150000, frame rate 1, I-frame interval
 * 10 and no audio. Width, height and the output file start unset.
 */
package app.session5;

import java.io.File;

public final class VideoConfig {
	public boolean hasAudio = false;
	public int bitrate = 150000;
	public int frameRate = 1;
	public int iFrameInterval = 10;
	public File outputFile;
	public int height;
	public int width;

	public VideoConfig() {
	}

	/**
	 * Copies every field one by one; the output File reference is shared with the source.
	 */
	public VideoConfig(VideoConfig videoConfig) {
		this.width = videoConfig.width;
		this.height = videoConfig.height;
		this.bitrate = videoConfig.bitrate;
		this.frameRate = videoConfig.frameRate;
		this.iFrameInterval = videoConfig.iFrameInterval;
		this.outputFile = videoConfig.outputFile;
		this.hasAudio = videoConfig.hasAudio;
	}
}
