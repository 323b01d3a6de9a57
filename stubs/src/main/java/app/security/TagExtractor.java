// Stand-in for androidx.media3.extractor.flv.FlvExtractor (named app.security.TagExtractor in this code;
// media3 is not served here): an extractor made by its factory (StorageCipherHandler.createProviders).
package app.security;

public final class TagExtractor implements app.util.Extractor {
}
