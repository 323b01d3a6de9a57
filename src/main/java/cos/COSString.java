/*
 * Holds a PDF string as raw bytes, encoding text when it is constructed and decoding it on demand.
 * The text constructor uses the single-byte PdfDocEncoding table when every character is in it;
 * otherwise it uses UTF-16BE with an FE FF byte-order mark. decode reverses this: it checks for
 * that mark, or for FF FE meaning little-endian, and falls back to the table. equals and hashCode
 * both go through decode, and accept hands the bytes to PdfObjectWriter.
 */
package cos;

import app.io.PdfObjectWriter;
import util.CharsetConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class COSString extends COSBase
{
    /**
     * True only if the JVM system property of that name equals true, ignoring case; it is read
     * once, when the class loads.
     */
    public static final boolean forceParsing =
            Boolean.getBoolean("com.example.pdfbox.forceParsing");

    /**
     * Holds the encoded form, including any byte-order mark; decode and accept read it on every
     * call.
     */
    public byte[] bytes;

    /**
     * Constructor for string.
     *
     * @param aString The string that this object will encapsulate.
     */
    public COSString(String aString)
    {
        // Example: "A€" maps to codes 65 and 160 and stays two bytes, while "Aα" has no α in the
        // table and becomes FE FF 00 41 03 B1.
        boolean isDocEncoding = true;
        for (char c : aString.toCharArray())
        {
            if (!PdfDocEncoding.charToCode.containsKey(c))
            {
                isDocEncoding = false;
                break;
            }
        }
        if (isDocEncoding)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (char c : aString.toCharArray())
            {
                Integer code = PdfDocEncoding.charToCode.get(c);
                // unmapped characters are written as 0
                if (code == null)
                {
                    out.write(0);
                }
                else
                {
                    out.write(code.intValue());
                }
            }
            bytes = out.toByteArray();
        }
        else
        {
            byte[] strBytes = aString.getBytes(CharsetConstants.UTF_16BE);
            byte[] finalBuffer = new byte[strBytes.length + 2];
            finalBuffer[0] = (byte) 0xfe;
            finalBuffer[1] = (byte) 0xff;
            System.arraycopy( strBytes, 0, finalBuffer, 2, strBytes.length );
            bytes = finalBuffer;
        }
    }

    public COSString(byte[] b)
    {
        // Cloning keeps later changes to the caller's array out of this string; a null array
        // throws NullPointerException.
        bytes = b.clone();
    }

    @Override
    public Object accept(PdfObjectWriter visitor) throws IOException
    {
        // Writes the stored bytes as they are, with any mark included; this visitor method always
        // returns null.
        PdfObjectWriter.writeString(visitor.output, bytes);
        return null;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares decoded text, so the single byte 41 and the bytes FE FF 00 41 are equal even
        // though their bytes differ.
        return o instanceof COSString
                && decode().equals(((COSString) o).decode());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the decoded text, as equals compares it.
        return decode().hashCode();
    }

    /**
     * This will decode the sequence of bytes into a text string.
     *
     * @return The decoded string.
     */
    public String decode()
    {
        if (bytes.length >= 2
                && (bytes[0] & 0xff) == 0xFE && (bytes[1] & 0xff) == 0xFF)
        {
            return new String(bytes, 2, bytes.length - 2, CharsetConstants.UTF_16BE);
        }
        if (bytes.length >= 2
                && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xFE)
        {
            return new String(bytes, 2, bytes.length - 2, CharsetConstants.UTF_16LE);
        }
        // With no byte-order mark, each byte is one table code; code 173 has no character, so it
        // reads back as U+0000.
        StringBuilder result = new StringBuilder();
        for (byte dataByte : bytes)
        {
            int code = 0xff & dataByte;
            if (code >= 256)
            {
                // cannot happen
                result.append('?');
            }
            else
            {
                result.append((char) PdfDocEncoding.codeToChar[code]);
            }
        }
        return result.toString();
    }

    @Override
    public String toString()
    {
        return "COSString{" + decode() + "}";
    }
}
