/*
 * Formats a bitmap size and an encoder size into a warning that the texture will be stretched,
 * with each size written as width x height.
 */
package app.session5;

import com.uxcam.screenaction.log.LogMessage;

import text.TextFormat;

public final class GlDimensionMismatchLog implements LogMessage {

    public final int bitmapWidth;

    public final int bitmapHeight;
    public final int encoderWidth;
    public final int encoderHeight;

    /**
     * Takes the bitmap width and height, then the encoder width and height. All four are int, so
     * swapped arguments compile and silently report the wrong sizes.
     */
    public GlDimensionMismatchLog(int bitmapWidth, int bitmapHeight, int encoderWidth, int encoderHeight) {
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.encoderWidth = encoderWidth;
        this.encoderHeight = encoderHeight;
    }

    @Override // com.uxcam.screenaction.log.LogMessage
    public final String build() {
        StringBuilder sb = new StringBuilder("GL encoder dimension mismatch: bitmap=");
        sb.append(this.bitmapWidth);
        sb.append("x");
        sb.append(this.bitmapHeight);
        sb.append(", encoder=");
        sb.append(this.encoderWidth);
        sb.append("x");
        return TextFormat.concat(sb, this.encoderHeight, ". Texture will be stretched.");
    }
}
