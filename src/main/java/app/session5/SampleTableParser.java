/*
 * Holds per-track media properties such as channels, sample rate, size, rotation and duration as
 * mutable fields. It also has a static helper that advances a bit reader over HRD parameters.
 */
package app.session5;

public final class SampleTableParser {
    public Track track;
    public int channelCount;
    public int sampleRate;
    public int width;
    public int height;
    public boolean keyframesOnly;
    public boolean interleaved;
    public int rotation;
    public int duration;

    // Reads past the HRD parameters; the parsed values are not kept.
    public static void skipHrdParameters(com.google.android.material.datepicker.u_2 reader) {
        int cpbCount = CommonUtils.readUnsignedExpGolomb(reader);
        reader.e(4);
        reader.e(4);
        int size = cpbCount + 1;
        int[] bitRates = new int[size];
        int[] cpbSizes = new int[size];
        boolean[] cbrFlags = new boolean[size];

        // The loop runs cpbCount + 1 times, so a value of 2 reads three bit-rate, size and flag
        // triples.
        for (int index = 0; index <= cpbCount; index++) {
            bitRates[index] = CommonUtils.readUnsignedExpGolomb(reader);
            cpbSizes[index] = CommonUtils.readUnsignedExpGolomb(reader);
            cbrFlags[index] = reader.d() != 0;
        }

        // Four trailing 5-bit fields end the structure and leave the reader just past it.
        reader.e(5);
        reader.e(5);
        reader.e(5);
        reader.e(5);
    }

    public SampleTableParser() {
    }
}
