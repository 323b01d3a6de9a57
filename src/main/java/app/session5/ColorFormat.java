package app.session5;

/** Pixel layouts of a picture: packed RGB (three ints per pixel) and planar 4:2:0 YUV (full range). */
public enum ColorFormat {
    RGB,
    YUV420J
}
