package codec;

/** Header of a crash-safe H.264 sample file: picture size, frame rate and the SPS/PPS (csd-0/csd-1). */
public final class H264Config {
    public final int width;
    public final int height;
    public final int frameRate;
    public final byte[] sps;
    public final byte[] pps;

    public H264Config(int width, int height, int frameRate, byte[] sps, byte[] pps) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.sps = sps;
        this.pps = pps;
    }
}
