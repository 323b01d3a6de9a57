// Stand-in for a media3 extractor (which one is a guess: Ac3Extractor, Ac4Extractor or AdtsExtractor)
// (named extractor.SyncExtractor in this code; media3 is not served here): an extractor made by its factory
// (StorageCipherHandler.createProviders).
package extractor;

public final class SyncExtractor implements app.util.Extractor {
}
