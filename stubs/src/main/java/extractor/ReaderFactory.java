// Stand-in for androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory (named extractor.ReaderFactory in
// this code; media3 is not served here): its flags and closed caption formats.
package extractor;

import java.util.List;

public final class ReaderFactory {
    public ReaderFactory(int flags, List<?> closedCaptionFormats) {
    }
}
