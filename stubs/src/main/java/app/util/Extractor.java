// Stand-in for androidx.media3.extractor.Extractor (named app.util.Extractor in this code; media3 is not
// served here): a media container extractor; no member of it is called here.
package app.util;

public interface Extractor {
}
