/*
 * Names three decoder kinds: MEDIACODEC_SURFACE, MEDIACODEC_GL and JCODEC.
 */
package app.session5;

public enum VideoDecoderType {
    MEDIACODEC_SURFACE,
    MEDIACODEC_GL,
    JCODEC
}
