package app.session5;

/** A pixel aspect ratio, numerator over denominator. */
public final class AspectRatio {
    public final short numerator;
    public final short denominator;

    public AspectRatio(short numerator, short denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }
}
