/*
 * Converts a frame of three int planes into one interleaved int array holding three values per
 * pixel. transform walks the first plane in 2×2 blocks whose four pixels share one index into the
 * other two planes, and calls writeRgbPixel for each pixel. writeRgbPixel does the color math in
 * fixed point with RGB_BITS fractional bits.
 */
package app.session5;

public final class YuvToRgbConverter implements FrameTransform {
    private static final int RGB_BITS = 10;

    @Override
    public final void transform(com.google.android.material.textfield.k_2 inputFrame,
                                com.google.android.material.textfield.k_2 outputFrame) {

        // Plane 0 is read as Y and planes 1 and 2 as U and V. The output goes into plane 0 of
        // outputFrame.d.
        int[][] yuv = (int[][]) inputFrame.d;
        int[] Y = yuv[0];
        int[] U = yuv[1];
        int[] V = yuv[2];

        int[] RGB = ((int[][]) outputFrame.d)[0];

        int uvIndex = 0;
        int yIndex = 0;
        // Rows are stepped by outputFrame.a and counted by outputFrame.b. Example with a = 3 and b
        // = 2: the block writes Y[0], Y[1], Y[3] and Y[4] with chroma index 0. The odd-column step
        // then writes Y[2] and Y[5] with index 1, and yIndex ends at 6.
        for (int y = 0; y < outputFrame.b >> 1; ++y) {
            for (int x = 0; x < (outputFrame.a >> 1); ++x, ++uvIndex) {
                int i = yIndex + (x << 1);
                writeRgbPixel(Y[i], U[uvIndex], V[uvIndex], i * 3, RGB);
                writeRgbPixel(Y[i + 1], U[uvIndex], V[uvIndex], (i + 1) * 3, RGB);
                i += outputFrame.a;
                writeRgbPixel(Y[i], U[uvIndex], V[uvIndex], i * 3, RGB);
                writeRgbPixel(Y[i + 1], U[uvIndex], V[uvIndex], (i + 1) * 3, RGB);
            }
            // An odd row length leaves one column in each row pair, and that column gets its own
            // chroma index.
            if ((outputFrame.a & 1) != 0) {
                int i = yIndex + outputFrame.a - 1;
                writeRgbPixel(Y[i], U[uvIndex], V[uvIndex], i * 3, RGB);
                writeRgbPixel(Y[i + outputFrame.a], U[uvIndex], V[uvIndex], (i + outputFrame.a) * 3, RGB);
                ++uvIndex;
            }
            yIndex += 2 * outputFrame.a;
        }

        // Odd height: the last row continues from the row index reached above
        if ((outputFrame.b & 1) != 0) {
            for (int x = 0; x < (outputFrame.a >> 1); ++x, ++uvIndex) {
                final int i = yIndex + (x << 1);
                writeRgbPixel(Y[i], U[uvIndex], V[uvIndex], i * 3, RGB);
                writeRgbPixel(Y[i + 1], U[uvIndex], V[uvIndex], (i + 1) * 3, RGB);
            }

            if ((outputFrame.a & 1) != 0) {
                final int i = yIndex + outputFrame.a - 1;
                writeRgbPixel(Y[i], U[uvIndex], V[uvIndex], i * 3, RGB);
            }
        }
    }

    /**
     * These are fixed-point multipliers whose products are shifted right by RGB_BITS in
     * writeRgbPixel. The casts drop the fractions, so 731.77936 becomes 731.
     */
    public static final int crToGreen = (int) 731.77936;
    public static final int cbToBlue = (int) 1815.028;
    public static final int cbToGreen = -(int) 352.89936;
    public static final int crToRed = (int) 1436.148;

    /**
     * writeIndex is the pixel index times three, so RGB must hold at least writeIndex + 3 entries.
     */
    public static final void writeRgbPixel(int y, int cb, int cr, int writeIndex, int[] RGB) {
        int y1 = y << RGB_BITS;
        // Chroma is centered on 128, so an input of 128 adds nothing to any channel.
        cb -= 128;
        cr -= 128;

        // Adding 1 << (RGB_BITS - 1), which is 512, rounds to nearest on the later right shift.
        // Example: y = 128 with cb = cr = 128 gives 131584 >> 10 = 128 in all three channels.
        int rY = y1 + (1 << (RGB_BITS - 1)) + crToRed * cr;
        int gY = y1 + (1 << (RGB_BITS - 1)) + cbToGreen * cb - crToGreen * cr;
        int bY = y1 + (1 << (RGB_BITS - 1)) + cbToBlue * cb;

        // The cb-weighted channel is written first, the cr-weighted one last
        RGB[writeIndex + 0] = RecordingUtils.clampToByte(bY >> RGB_BITS);
        // Each shifted value passes through RecordingUtils.clampToByte before it is stored.
        RGB[writeIndex + 1] = RecordingUtils.clampToByte(gY >> RGB_BITS);
        RGB[writeIndex + 2] = RecordingUtils.clampToByte(rY >> RGB_BITS);
    }
}
