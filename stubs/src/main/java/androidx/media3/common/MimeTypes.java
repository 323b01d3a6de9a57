// Stand-in for androidx.media3.common.MimeTypes (media3, not served here): the image MIME types and
// the track type of a MIME type.
package androidx.media3.common;

public final class MimeTypes {
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";
    public static final String IMAGE_HEIF = "image/heif";
    public static final String IMAGE_HEIC = "image/heic";
    public static final String IMAGE_AVIF = "image/avif";
    public static final String IMAGE_BMP = "image/bmp";
    public static final String IMAGE_WEBP = "image/webp";

    private MimeTypes() {
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** 1 audio, 2 video, 3 text, 4 image, -1 unknown (media3's C.TRACK_TYPE_* values). */
    public static int getTrackType(String mimeType) {
        if (mimeType == null) {
            return -1;
        }
        if (mimeType.startsWith("audio/")) {
            return 1;
        }
        if (mimeType.startsWith("video/")) {
            return 2;
        }
        if (mimeType.startsWith("text/")) {
            return 3;
        }
        if (isImage(mimeType)) {
            return 4;
        }
        return -1;
    }
}
