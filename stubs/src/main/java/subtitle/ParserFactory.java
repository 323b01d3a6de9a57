// Stand-in for androidx.media3.extractor.text.SubtitleParser.Factory (named subtitle.ParserFactory in this
// code; media3 is not served here): the factory instance the transport-stream extractor is given.
package subtitle;

public interface ParserFactory {
    ParserFactory DEFAULT = new ParserFactory() {
    };
}
