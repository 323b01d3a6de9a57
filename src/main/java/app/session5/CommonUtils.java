package app.session5;

/** Bit-stream helpers. */
public final class CommonUtils {
    private CommonUtils() {
    }

    /** An unsigned Exp-Golomb number: n leading zero bits, a 1, then n bits. */
    public static int readUnsignedExpGolomb(com.google.android.material.datepicker.u_2 reader) {
        int leadingZeros = 0;
        while (reader.d() == 0 && leadingZeros < 32) {
            leadingZeros++;
        }
        return (1 << leadingZeros) - 1 + reader.e(leadingZeros);
    }
}
