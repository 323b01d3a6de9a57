package pattern;

import cos.IntValue;

public final class PatternDefaults {
    /** Phase 0. */
    public static final IntValue DEFAULT = new IntValue(0);
}
