/*
 * Builds two lookup tables, once, in the static initializer: codeToChar decodes the 256
 * single-byte PDFDocEncoding codes to Unicode, and charToCode encodes characters back. COSString
 * reads both tables to choose an encoding and to decode bytes. addMapping writes both tables, so a
 * later call for the same code or character replaces the earlier entry. After initialization every
 * code except 173 has a character.
 */
package cos;

import java.util.HashMap;

public abstract class PdfDocEncoding
{
    public static final int[] codeToChar = new int[256];
    public static final HashMap<Character, Integer> charToCode =
            new HashMap<>( 256 );

    public static void addMapping(char c, int code)
    {
        // A code outside 0 to 255 throws ArrayIndexOutOfBoundsException before charToCode is
        // touched.
        codeToChar[code] = c;
        charToCode.put(c, code);
    }

    static
    {
        for (int i = 0; i < 256; i++)
        {
            // These codes are skipped here and given explicit characters below, except 173, which
            // stays out of both tables; its codeToChar slot keeps the default 0.
            if ((i > 23 && i < 32) || (i > 126 && i < 161) || i == 173)
            {
                continue;
            }
            addMapping((char) i, i);
        }
        // C0 control group
        addMapping('\u02D8', 24); // Breve
        addMapping('\u02C7', 25); // Caron
        addMapping('\u02C6', 26); // Circumflex
        addMapping('\u02D9', 27); // Dot accent
        addMapping('\u02DD', 28); // Double acute
        addMapping('\u02DB', 29); // Ogonek
        addMapping('\u02DA', 30); // Ring
        addMapping('\u02DC', 31); // Small tilde
        addMapping('\uFFFD', 127);

        addMapping('\u2022', 128);
        addMapping('\u2020', 129);
        addMapping('\u2021', 130);
        addMapping('\u2026', 131);
        addMapping('\u2014', 132);
        addMapping('\u2013', 133);
        addMapping('\u0192', 134);
        addMapping('\u2044', 135);
        addMapping('\u2039', 136);
        addMapping('\u203A', 137);
        addMapping('\u2212', 138);
        addMapping('\u2030', 139);
        addMapping('\u201E', 140);
        addMapping('\u201C', 141);
        addMapping('\u201D', 142);
        addMapping('\u2018', 143);
        addMapping('\u2019', 144);
        addMapping('\u201A', 145);
        addMapping('\u2122', 146);
        addMapping('\uFB01', 147);
        addMapping('\uFB02', 148);
        addMapping('\u0141', 149);
        addMapping('\u0152', 150);
        addMapping('\u0160', 151);
        addMapping('\u0178', 152);
        addMapping('\u017D', 153);
        addMapping('\u0131', 154);
        addMapping('\u0142', 155);
        addMapping('\u0153', 156);
        addMapping('\u0161', 157);
        addMapping('\u017E', 158);
        // Code 159 also maps to U+FFFD and replaces 127's entry in charToCode, so encoding U+FFFD
        // yields 159 while both codes decode to it.
        addMapping('\uFFFD', 159);
        addMapping('\u20AC', 160);
    }
}
