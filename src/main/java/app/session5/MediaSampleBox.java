/*
 * Passes the box type and the encoded width and height straight to TrackApertureBox.
 */
package app.session5;

import mp4.BoxType;

public final class MediaSampleBox extends TrackApertureBox {
    public MediaSampleBox(BoxType type, int encodedWidth, int encodedHeight) {
        super(type, encodedWidth, encodedHeight);
    }
}
