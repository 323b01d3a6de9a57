package app.session5;

/** A session's video settings: quality, size, bitrate, frame rate and key-frame interval. */
public final class VideoSessionConfig {
    public final int quality;
    public final int width;
    public final int height;
    public final int bitrate;
    public final float fps;
    public final int iFrameIntervalSec;

    public VideoSessionConfig(int quality, int width, int height, int bitrate, float fps, int iFrameIntervalSec) {
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.fps = fps;
        this.iFrameIntervalSec = iFrameIntervalSec;
    }

    @Override
    public String toString() {
        return "VideoSessionConfig(quality=" + quality + ", width=" + width + ", height=" + height + ", bitrate=" + bitrate + ", fps=" + fps + ", iFrameIntervalSec=" + iFrameIntervalSec + ')';
    }
}
