package com.google.android.material.textfield;

import app.session5.ColorFormat;

/** A picture: width a, height b, layout c and its planes d (int[][]). */
public final class k_2 {
    public final int a;
    public final int b;
    public final ColorFormat c;
    public final Object d;

    public k_2(int width, int height, ColorFormat format, int[][] planes) {
        this.a = width;
        this.b = height;
        this.c = format;
        this.d = planes;
    }

    /** A blank picture: RGB has one plane of width*height*3; YUV420J a full Y plane and two half-size chroma planes. */
    public static k_2 b(int width, int height, ColorFormat format) {
        if (format == ColorFormat.RGB) {
            return new k_2(width, height, format, new int[][]{new int[width * height * 3]});
        }
        int chroma = ((width + 1) >> 1) * ((height + 1) >> 1);
        return new k_2(width, height, format, new int[][]{new int[width * height], new int[chroma], new int[chroma]});
    }
}
