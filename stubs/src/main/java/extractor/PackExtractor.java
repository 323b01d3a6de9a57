// Stand-in for androidx.media3.extractor.ts.PsExtractor (named extractor.PackExtractor in this code; media3
// is not served here): an extractor made by its factory (StorageCipherHandler.createProviders).
package extractor;

public final class PackExtractor implements app.util.Extractor {
}
