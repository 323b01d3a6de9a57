package app.security;

/**
 * Four rates in ascending order, so valid indices run from 0 to 3.
 */
public final class SampleRateConfig extends PayloadReader {
    public static final int[] SAMPLE_RATES = { 5512, 11025, 22050, 44100 };

    public boolean enabled;
    public int sampleRateIndex;
    public boolean active;

    public SampleRateConfig(Object output) {
        super(output);
    }
}
