// Stand-in for androidx.media3.extractor.wav.WavExtractor (named wave.WaveExtractor in this code; media3 is
// not served here): an extractor made by its factory (StorageCipherHandler.createProviders).
package wave;

public final class WaveExtractor implements app.util.Extractor {
}
