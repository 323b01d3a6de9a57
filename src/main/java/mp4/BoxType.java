package mp4;

/**
 * An MP4 box's four-character type name and its size in bytes, which is set once the box has been
 * written.
 */
public final class BoxType {
    public final String name;
    public long size;

    public BoxType(String name) {
        this.name = name;
    }

    public BoxType(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
