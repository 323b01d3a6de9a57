package app.session5;

/** A video sample entry ('avc1'): its children (avcC, pasp) and the pixel aspect it states. */
public final class VideoSampleEntry extends ContainerBox {
    public short aspectWidth;
    public short aspectHeight;

    public VideoSampleEntry(mp4.BoxType type) {
        super(type);
    }
}
