// Stand-in for androidx.media3.common.Format (media3, not served here): the sample MIME type read by
// the codec adapter and image support roles.
package androidx.media3.common;

public class Format {
    public String sampleMimeType;
}
