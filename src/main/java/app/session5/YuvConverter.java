package app.session5;

import com.google.android.material.textfield.k_2;

/**
 * Packed RGB (blue, green, red per pixel, as YuvToRgbConverter writes them) to full-range planar
 * 4:2:0; each chroma sample averages its 2x2 block.
 */
public final class YuvConverter {
    public void convert(k_2 src, k_2 dst) {
        int[] rgb = ((int[][]) src.d)[0];
        int[][] yuv = (int[][]) dst.d;
        int width = src.a;
        int height = src.b;
        int chromaWidth = (width + 1) >> 1;
        int[] sumU = new int[yuv[1].length];
        int[] sumV = new int[yuv[2].length];
        int[] count = new int[yuv[1].length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 3;
                int b = rgb[p];
                int g = rgb[p + 1];
                int r = rgb[p + 2];
                yuv[0][y * width + x] = RecordingUtils.clampToByte((77 * r + 150 * g + 29 * b + 128) >> 8);
                int c = (y >> 1) * chromaWidth + (x >> 1);
                sumU[c] += ((-43 * r - 85 * g + 128 * b + 128) >> 8) + 128;
                sumV[c] += ((128 * r - 107 * g - 21 * b + 128) >> 8) + 128;
                count[c]++;
            }
        }
        for (int c = 0; c < count.length; c++) {
            if (count[c] > 0) {
                yuv[1][c] = RecordingUtils.clampToByte(sumU[c] / count[c]);
                yuv[2][c] = RecordingUtils.clampToByte(sumV[c] / count[c]);
            }
        }
    }
}
