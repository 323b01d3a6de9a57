package app.session5;

/** Tracks the samples a track writer has taken. */
public final class SampleTracker {
}
