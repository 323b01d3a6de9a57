package cos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.io.PdfObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class COSStringTest {
    private static final byte[] UTF16_A_ZHONG = {(byte) 0xFE, (byte) 0xFF, 0, 0x41, 0x4E, 0x2D};

    @Test
    public void usesPdfDocEncodingWhenEveryCharHasACodeElseUtf16() {
        assertArrayEquals(new byte[]{'a', (byte) 0xA0}, new COSString("a\u20AC").bytes);
        assertArrayEquals(UTF16_A_ZHONG, new COSString("A\u4E2D").bytes);
        // U+00AD has no PDFDocEncoding code
        assertEquals(4, new COSString("\u00AD").bytes.length);
        assertEquals("A\u4E2D", new COSString(UTF16_A_ZHONG).decode());
        assertEquals("a\u20AC", new COSString(new byte[]{'a', (byte) 0xA0}).decode());
        assertEquals("A", new COSString(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x41, 0}).decode());
    }

    @Test
    public void equalTextGivesEqualHashesWhicheverEncoding() {
        COSString oneByte = new COSString("ab");
        COSString utf16 = new COSString(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'a', 0, 'b'});
        assertEquals(oneByte, utf16);
        assertEquals(oneByte.hashCode(), utf16.hashCode());
    }

    @Test
    public void writesItself() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfObjectWriter writer = new PdfObjectWriter(out);
        new COSString("a(b)").accept(writer);
        new COSString("A\u4E2D").accept(writer);
        writer.output.endLine();
        assertEquals("(a\\(b\\))<FEFF00414E2D>\n", out.toString("ISO-8859-1"));
        assertEquals(out.size(), writer.output.bytesWritten);
    }
}
