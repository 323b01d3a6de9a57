// Stand-in for androidx.media3.extractor.ExtractorsFactory (named app.util.ExtractorFactory in this code;
// media3 is not served here): makes a fresh set of extractors.
package app.util;

public interface ExtractorFactory {
    Extractor[] createProviders();
}
