package androidx.media3.common;

/** Media format held by the codec configuration role. */
public class o_2 {
}
