// Stand-in for androidx.media3.extractor.ts.TsExtractor (named extractor.TransportExtractor in this code;
// media3 is not served here): the transport-stream extractor with its mode, flags, subtitle parser factory,
// timestamp adjuster and payload reader factory.
package extractor;

import app.tasks.TimeOffset;

import subtitle.ParserFactory;

public final class TransportExtractor implements app.util.Extractor {
    public TransportExtractor(int mode, int flags, ParserFactory subtitleParserFactory, TimeOffset timestampAdjuster, ReaderFactory payloadReaderFactory) {
    }
}
