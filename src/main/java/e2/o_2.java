package e2;

/** Codec description held by the codec configuration role. */
public class o_2 {
}
