package cos;

import app.io.PdfObjectWriter;

import java.io.IOException;

/**
 * A PDF object that the writer can write out.
 */
public abstract class COSBase
{
    public abstract Object accept(PdfObjectWriter visitor) throws IOException;
}
