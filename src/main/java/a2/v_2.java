package a2;

/** Codec controller held by the codec configuration role. */
public class v_2 {
}
