package pattern;

import cos.IntValue;

/**
 * Path coordinates with the key (the phase) that follows them in the stored array.
 */
public final class PathPattern {
    public final float[] values;
    public final IntValue key;

    public PathPattern(float[] values, IntValue key) {
        this.values = values;
        this.key = key;
    }
}
