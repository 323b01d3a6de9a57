/*
 * Serializes an H.264 decoder configuration ('avcC') box body from a profile, a level and lists of
 * SPS and PPS payloads, each written with a two-byte length and a one-byte NAL header.
 */
package app.session5;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import mp4.BoxType;

public final class AvcConfigBox extends Box {
    public final int profileIndication;
    public final int levelIndication;
    public ArrayList<ByteBuffer> spsNalUnits = new ArrayList<>();
    public final ArrayList<ByteBuffer> ppsNalUnits;

    public AvcConfigBox(int profileIndication, int levelIndication, ArrayList<ByteBuffer> nals, ArrayList<ByteBuffer> ppsNals) {
        super(new BoxType("avcC"));
        this.profileIndication = profileIndication;
        this.levelIndication = levelIndication;
        this.spsNalUnits = nals;
        this.ppsNalUnits = ppsNals;
    }

    @Override
    public final void writeBody(ByteBuffer buf) {
        buf.put((byte) 1);
        buf.put((byte) profileIndication);
        buf.put((byte) 0);
        buf.put((byte) levelIndication);
        // 0xFC | 0x03 is 0xFF; the low two bits of 3 declare four-byte NAL length fields.
        buf.put((byte) (0xFC | 0x03));
        // The SPS count shares this byte with three set high bits, so it must fit in five bits;
        // one SPS gives 0xE1.
        buf.put((byte) (0xE0 | this.spsNalUnits.size()));
        for (ByteBuffer sps : this.spsNalUnits) {
            // The length counts the header byte too, so a 10-byte payload is written as 11.
            buf.putShort((short) (sps.remaining() + 1));
            buf.put((byte) ((3 << 5) | NalUnitType.SPS.code));
            RecordingUtils.copyBufferRemaining(buf, sps);
        }
        buf.put((byte) this.ppsNalUnits.size());
        for (ByteBuffer pps : this.ppsNalUnits) {
            buf.putShort((short) (pps.remaining() + 1));
            buf.put((byte) ((3 << 5) | NalUnitType.PPS.code));
            RecordingUtils.copyBufferRemaining(buf, pps);
        }
    }
}
