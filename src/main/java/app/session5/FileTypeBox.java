package app.session5;

import mp4.BoxType;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FileTypeBox extends Box {
    public final String majorBrand;
    public final int minorVersion;
    public final List compatibleBrands;

    public FileTypeBox(String majorBrand, List compatibleBrands) {
        super(new BoxType("ftyp"));
        new LinkedList();
        this.majorBrand = majorBrand;
        // The minor version is always 512; callers cannot set it.
        this.minorVersion = 512;
        this.compatibleBrands = compatibleBrands;
    }

    @Override
    public final void writeBody(ByteBuffer buffer) {
        // The ftyp layout is major brand, minor version, then compatible brands until the box
        // ends, with no count written.
        buffer.put(RecordingUtils.stringToBytes(this.majorBrand));
        buffer.putInt(this.minorVersion);
        Iterator iterator = this.compatibleBrands.iterator();
        while (iterator.hasNext()) {
            buffer.put(RecordingUtils.stringToBytes((String) iterator.next()));
        }
    }
}
